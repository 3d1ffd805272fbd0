package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.model.InviteList;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the users picked for a challenge invite to the confirm screen, in memory only. The list
 * starts empty, so it is never null.
 */
public class InviteUserListSingleton {

    private static final String TAG = InviteUserListSingleton.class.getSimpleName();

    private static InviteUserListSingleton ourInstance = new InviteUserListSingleton();

    private List<InviteList.InviteUser> inviteUsers = new ArrayList<>();

    private InviteUserListSingleton() {
    }

    public static InviteUserListSingleton getInstance() {
        return ourInstance;
    }

    public List<InviteList.InviteUser> getInviteUsers() {
        return inviteUsers;
    }

    public void setInviteUsers(List<InviteList.InviteUser> inviteUsers) {
        this.inviteUsers = inviteUsers;
    }
}
