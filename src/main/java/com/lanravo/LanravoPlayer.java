package com.lanravo;

import android.support.annotation.NonNull;

import com.lanravo.model.Player;
import com.lanravo.model.User;

/**
 * The public view of a player that a game may read: the user id, the display name and the avatar
 * and flag image URLs. Players sort as the match's players do, by ascending position.
 *
 * The fields keep plain names because the object is serialised with Gson for Unity games (in
 * MatchInfo), where these names are the JSON keys.
 */
public class LanravoPlayer implements Comparable<LanravoPlayer> {

    private final String id;
    private final String displayName;
    private final String avatarUrl;
    private final String flagUrl;
    // Only for ordering, not part of the public view.
    private final transient int position;

    /**
     * The current user; a user has no avatar or flag URL, so those are null. A null user gives a
     * player with null fields.
     */
    public LanravoPlayer(User user) {
        this.id = user == null ? null : user.getId();
        this.displayName = user == null ? null : user.getUsername();
        this.avatarUrl = null;
        this.flagUrl = null;
        this.position = 0;
    }

    /**
     * A player of a match. The id is the player's user id, so it matches the id of
     * getPlayerDetails for the current user.
     */
    public LanravoPlayer(Player player) {
        this.id = player.getUserId();
        this.displayName = player.getName();
        this.avatarUrl = player.getAvatarUrl();
        this.flagUrl = player.getFlagUrl();
        this.position = player.getPosition();
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    @Override
    public int compareTo(@NonNull LanravoPlayer another) {
        return Integer.valueOf(position).compareTo(another.position);
    }

    @Override
    public String toString() {
        return displayName + " [" + id + "]";
    }
}
