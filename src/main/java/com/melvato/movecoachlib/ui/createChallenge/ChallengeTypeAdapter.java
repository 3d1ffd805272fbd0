/*
 * Feeds a RecyclerView with one header row followed by one row per challenge type, and tracks a
 * single selected row. Adapter positions are offset by one from list indices, so position p shows
 * types.get(p-1). Selecting a row, by tap or by id through setSelection, stores its adapter
 * position, rebinds all rows so each redraws its selected state, and reports the type id to the
 * Callback.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.util.FontManager;

import java.util.List;

public class ChallengeTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String TAG = ChallengeTypeAdapter.class.getSimpleName();

  public interface Callback {
    public void onTypeSelected(String id);
  }

  private List<ChallengeSpec.Type> types;
  private Callback callback;
  /**
   * Starts at 0, the header's position, so no type row is selected until setSelection runs.
   */
  private int selectedPosition = 0;

  public ChallengeTypeAdapter(List<ChallengeSpec.Type> types, Callback callback) {
    this.types = types;
    this.callback = callback;
  }

  @Override
  public int getItemViewType(int position) {
    // Layout ids double as view type values, and onCreateViewHolder compares against them to
    // choose the holder.
    return position == 0 ? R.layout.row_challenge_header : R.layout.row_challenge_type;
  }

  @Override
  public int getItemCount() {
    // The extra slot is for the header, so an empty list still shows the header row.
    return types.size()+1;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;
    LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
    View v;

    if (viewType == R.layout.row_challenge_header) {
      v = inflater.inflate(R.layout.row_challenge_header, viewGroup, false);
      viewHolder = new ChallengeHeaderViewHolder(v);
    } else {
      v = inflater.inflate(R.layout.row_challenge_type, viewGroup, false);
      viewHolder = new ChallengeTypeViewHolder(v);
    }

    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    if (viewHolder instanceof ChallengeHeaderViewHolder) {
      // NOP
    } else {
      ChallengeTypeViewHolder vh = (ChallengeTypeViewHolder) viewHolder;
      vh.setData(types.get(position-1), this);
    }
  }

  public void setSelection(String typeId) {
    // Compares ids without case and adds one to turn the list index into an adapter position; with
    // no match nothing changes, and each matching type triggers its own selection and callback, so
    // the last match stays selected.
    for (int i = 0; i < types.size(); i++) {
      if (types.get(i).id.equalsIgnoreCase(typeId)) {
        setSelection(i+1, typeId);
      }
    }
  }

  public void setSelection(int position, String typeId) {
    selectedPosition = position;
    // Rebinding every row is what clears the highlight on the previously selected row.
    notifyDataSetChanged();
    // The callback fires on every call, even when the same position is selected again.
    callback.onTypeSelected(typeId);
  }

  public boolean isSelected(int position) {
    return position == selectedPosition;
  }

  public class ChallengeHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView title;

    public ChallengeHeaderViewHolder(View v) {
      super(v);
      title = (TextView) v.findViewById(R.id.title);

      FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
    }
  }

  public class ChallengeTypeViewHolder extends RecyclerView.ViewHolder {
    private TextView title;
    private TextView description;
    private RelativeLayout rootView;

    public ChallengeTypeViewHolder(View v) {
      super(v);
      title = (TextView) v.findViewById(R.id.title);
      description = (TextView) v.findViewById(R.id.description);
      rootView = (RelativeLayout) v;
    }

    public void setData(final ChallengeSpec.Type type, final ChallengeTypeAdapter adapter) {
      // setSelected marks the row itself, and dispatchSetSelected passes the same state to its
      // child views.
      rootView.setSelected(adapter.isSelected(getAdapterPosition()));
      rootView.dispatchSetSelected(adapter.isSelected(getAdapterPosition()));
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is read at tap time rather than captured at bind time, so it stays
          // correct after rows move.
          adapter.setSelection(ChallengeTypeViewHolder.this.getAdapterPosition(), type.id);
        }
      });
      title.setText(type.name);
      description.setText(type.description);

      FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(description, FontManager.OPENSANS_REGULAR);
    }
  }
}
