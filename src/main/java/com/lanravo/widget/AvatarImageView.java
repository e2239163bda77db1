package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanravo.R;
import com.squareup.picasso.Picasso;

/**
 * A player's avatar: the picture at the player's avatar URL, or the placeholder while it loads,
 * when it fails, or when the player has none.
 */
public class AvatarImageView extends ImageView {

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdAndAvatar(String aPlayerId, String aAvatarUrl) {
        Picasso picasso = Picasso.with(getContext());
        picasso.cancelRequest(this);
        if (aAvatarUrl == null || aAvatarUrl.length() == 0) {
            setImageResource(R.drawable.avatar_placeholder);
        } else {
            picasso.load(aAvatarUrl)
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.avatar_placeholder)
                    .into(this);
        }
    }
}
