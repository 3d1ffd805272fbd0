/*
 * Lists the entries of a HighFiveData received as a parcelable argument. If iLike is 1 and the
 * list is empty, only the empty view is shown. Otherwise the list is adjusted so that the current
 * user comes first and can't be followed, and it is handed to the adapter. The adapter and the row
 * holders then work on these same entry objects.
 */
package com.melvato.movecoachlib.ui.highFives;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.HighFiveData;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.repository.UserFullProfileRepository;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Fragment listing the users of a high-five, following or followers list.
 */
public class HighFivesFragment extends Fragment {
  private static final String TAG = HighFivesFragment.class.getSimpleName();
  private static final String ARG_HIGH_FIVE_DATA = "HIGH_FIVE_DATA";

  private RecyclerView recyclerView;
  private HighFiveData highFiveData;
  private HighFivesRecyclerAdapter adapter;

  public static HighFivesFragment newInstance(HighFiveData data) {
    HighFivesFragment fragment = new HighFivesFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_HIGH_FIVE_DATA, data);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_high_fives, container, false);
    highFiveData = getArguments().getParcelable(ARG_HIGH_FIVE_DATA);
    recyclerView = (RecyclerView) view.findViewById(R.id.high_fives_recycler_view);
    LinearLayoutManager llm = new LinearLayoutManager(getContext());
    llm.setOrientation(LinearLayoutManager.VERTICAL);

    boolean onlyCurrentUserHighFived = false;
    // Example: iLike 1 with an empty list shows the empty view; iLike 1 with two other users gives
    // three rows with the current user first; iLike 0 shows the list as given.
    if (highFiveData.iLike == 1 && highFiveData.highFives.isEmpty()) {
      onlyCurrentUserHighFived = true;
    }

    if (onlyCurrentUserHighFived) {
      //Show empty view
      View emptyView = view.findViewById(R.id.empty_view);
      emptyView.setVisibility(View.VISIBLE);
      FontManager.setTypeface(emptyView.findViewById(R.id.way_to_go_text), FontManager.OPENSANS_SEMIBOLD);
    } else {
      if (highFiveData.iLike == 1) {
        addCurrentUserToTopOfList(highFiveData);
      }
      // This runs even when iLike isn't 1, so the current user found in a following or followers
      // list also gets "notAllowed".
      setCurrentUserUnfollowable(highFiveData);

      view.findViewById(R.id.empty_view).setVisibility(View.GONE);
      // The adapter gets this same list object, so the follow changes made by the row holders stay
      // in it.
      adapter = new HighFivesRecyclerAdapter(highFiveData.highFives, getContext());
      recyclerView.setLayoutManager(llm);
      recyclerView.setAdapter(adapter);
    }

    return view;
  }

  /**
   * Adds the current user, built from the stored full profile, to the top of the list
   * as an entry that can't be followed.
   * @param highFiveData
   */
  private void addCurrentUserToTopOfList(HighFiveData highFiveData) {
    // The list is shared with the screen that opened this one, so an earlier open may have added
    // the current user already.
    moveCurrentUserToTopOfList(highFiveData);
    // After the move, a first entry with the current user's id means the user is already in the
    // list, and returning here avoids adding a duplicate.
    if (!highFiveData.highFives.isEmpty() && highFiveData.highFives.get(0).athleteId.equalsIgnoreCase(SharedPrefs.getUser().userId)) {
      return;
    }
    HighFiveData.HighFive currentUserHighFive = new HighFiveData.HighFive();
    UserFullProfileRepository userFullProfileRepository = new UserFullProfileRepository();
    // The current user's row is built from the stored full profile; its location is left blank and
    // its follow state is "notAllowed".
    PPUserFullProfile user = userFullProfileRepository.getAsObject();
    currentUserHighFive.lastName = user.lastName;
    currentUserHighFive.firstName = user.firstName;
    currentUserHighFive.location = "";
    currentUserHighFive.follow = "notAllowed";
    currentUserHighFive.athleteId = user.athleteId;
    currentUserHighFive.imageUrl = user.image;
    highFiveData.highFives.add(0, currentUserHighFive);
  }

  private void setCurrentUserUnfollowable(HighFiveData highFiveData) {
    for (HighFiveData.HighFive h : highFiveData.highFives) {
      // Matches ids ignoring case, as the row holder does when it hides the button.
      if (h.athleteId.equalsIgnoreCase(SharedPrefs.getUser().userId)) {
        h.follow = "notAllowed";
      }
    }
  }

  /**
   * Finds the current user's entry in the list and moves it to the top.
   * @param highFiveData
   */
  private void moveCurrentUserToTopOfList(HighFiveData highFiveData) {
    HighFiveData.HighFive currentUserHighFive = null;
    for (HighFiveData.HighFive h : highFiveData.highFives) {
      if (h.athleteId.equalsIgnoreCase(SharedPrefs.getUser().userId)) {
        currentUserHighFive = h;
        break;
      }
    }

    if (currentUserHighFive != null) {
      // Only the first match is moved; it is removed by equality and then inserted at index 0.
      highFiveData.highFives.remove(currentUserHighFive);
      highFiveData.highFives.add(0, currentUserHighFive);
    }
  }
}
