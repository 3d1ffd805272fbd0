package com.melvato.movecoachlib.ui.base;

/**
 * A view that Coordinator finds by id in the host's layout and hands to its presenter.
 */
public interface BaseView {

    /**
     * Called before the presenter takes the view, so the view knows its presenter first.
     */
    void bind(BasePresenter presenter);
}
