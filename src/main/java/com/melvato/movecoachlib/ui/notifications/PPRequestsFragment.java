/*
 * Shows pending requests in a vertical RecyclerView and reloads them on every resume. A refresh
 * empties the shown list, subscribes to the requests repository, then starts a server fetch. Each
 * emission is filtered to allowed types and merged into the list by id on the main thread. The
 * subscription is cleared on pause and before every resubscribe, so the list is fed by one stream
 * at a time.
 */
package com.melvato.movecoachlib.ui.notifications;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Request;
import com.melvato.movecoachlib.repository.FetchRequests;
import com.melvato.movecoachlib.repository.RequestsRepository;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.highFives.RequestsRecyclerAdapter;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPRequestsFragment extends PPBaseFragment {
    private static final String TAG = "PPRequestsFragment";

    private RecyclerView recyclerView;
    private View emptyView;
    private RequestsRecyclerAdapter requestsRecyclerAdapter;

    private CompositeSubscription requestsSubscription = new CompositeSubscription();

    private FetchRequests fetchRequests = new FetchRequests();
    private RequestsRepository requestsRepository = RequestsRepository.getInstance();

    /**
     * Shared with the adapter and only changed in place, so notifyDataSetChanged reflects it.
     */
    private List<Request> requests = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requests, container, false);

        emptyView = view.findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.requests_recycler);

        // The callback casts the host activity to PPMainActivity, so this fragment must live in
        // that activity.
        requestsRecyclerAdapter = new RequestsRecyclerAdapter(requests, getContext(), new RequestsRecyclerAdapter.Callback() {
            @Override
            public void onChallengeClicked(String challengeId) {
                ((PPMainActivity) getActivity()).navigateToSpecificChallenge(challengeId);
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(requestsRecyclerAdapter);

        return view;

    }

    /**
     * Clearing first drops the entries from the last visit. The null check covers a call made
     * before onCreateView. Subscribing before execute attaches the listener before the fetch
     * starts.
     */
    public void refreshData() {
        requests.clear();
        if (requestsRecyclerAdapter != null) {
            requestsRecyclerAdapter.notifyDataSetChanged();
        }
        resubscribe();
        fetchRequests.execute();
    }

    private void resubscribe() {
        requestsSubscription.clear();
        requestsSubscription.add(
                requestsRepository.get()
                        .map(new Func1<List<Request>, List<Request>>() {
                            // A null list maps to an empty one, so the subscriber always receives
                            // a list. Other entries are kept only if isAllowedType accepts them.
                            @Override
                            public List<Request> call(List<Request> requests) {

                                ArrayList<Request> requestsToDisplay = new ArrayList<>();

                                // Nothing is stored before the first fetch.
                                if (requests == null) {
                                    return requestsToDisplay;
                                }

                                for(Request r : requests) {
                                    if (Request.isAllowedType(r)) {
                                        requestsToDisplay.add(r);
                                    }
                                }
                                return requestsToDisplay;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<List<Request>>() {
                                    // The filter runs on the IO scheduler, and results arrive here
                                    // on the main thread.
                                    @Override
                                    public void call(List<Request> requests) {
                                        handleRequestData(requests);
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // On error nothing is added, and the empty view shows only
                                        // if the held list is already empty.
                                        if(throwable != null) {
                                            throwable.printStackTrace();
                                        }

                                        handleRequestData(null);
                                    }
                                }
                        )
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData(); // refresh data from server
    }


    @Override
    public void onPause() {
        super.onPause();

        requestsSubscription.clear();
    }

    /**
     * Merges instead of replacing: an incoming request is added only if no held request has the
     * same id, ignoring case. Example: held [a, b] and incoming [B, c] adds only c, giving [a, b,
     * c]. The empty view shows only when nothing came in and nothing is held.
     */
    private void handleRequestData(List<Request> requests) {
        if (requests != null) {
            for(Request r : requests){
                boolean presentFlag = false;
                for(Request r2 : this.requests){
                    if(r.id.equalsIgnoreCase(r2.id)){
                        presentFlag=true;
                    }
                }
                if(!presentFlag) {
                    this.requests.add(r);
                }
            }
        }
            if ((requests == null || requests.isEmpty()) && this.requests.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                requestsRecyclerAdapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.GONE);
                requestsRecyclerAdapter.notifyDataSetChanged();
            }
        }
}
