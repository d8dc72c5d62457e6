/*
 * Animates changes to fridge list rows by flipping the title about its horizontal axis. Both
 * record methods capture the title text in a ColorTextInfo. animateChange shows the pre text
 * during the first half of the flip and the post text during the second, then reports the end to
 * RecyclerView. animatorMap ties a holder to a flip in progress, so that a new change can pick up
 * where the old flip left off.
 */
package com.gardaria.gourmia.ui.main.devices.fridge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;
import java.util.List;

public class MyItemAnimator extends DefaultItemAnimator {
    /**
     * Item info that also carries the row's title text; text stays null for holders that are not
     * FridgeItemViewHolder.
     */
    private class ColorTextInfo extends ItemHolderInfo {
        String text;

        public ItemHolderInfo setFrom(RecyclerView.ViewHolder holder) {
            if (holder instanceof FridgeAdapter.FridgeItemViewHolder) {
                // The title must hold a String; any other CharSequence makes this cast throw.
                text = (String) ((FridgeAdapter.FridgeItemViewHolder)holder).getTitle().getText();
            }
            return super.setFrom(holder);
        }
    }

    @NonNull
    @Override
    public ItemHolderInfo recordPreLayoutInformation(@NonNull RecyclerView.State state, @NonNull RecyclerView.ViewHolder viewHolder, int changeFlags, @NonNull List<Object> payloads) {
        ColorTextInfo ret = new ColorTextInfo();
        ret.setFrom(viewHolder);
        return ret;
    }

    @NonNull
    @Override
    public ItemHolderInfo recordPostLayoutInformation(@NonNull RecyclerView.State state, @NonNull RecyclerView.ViewHolder viewHolder) {
        ColorTextInfo ret = new ColorTextInfo();
        ret.setFrom(viewHolder);
        return ret;
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
        // These casts assume each changed holder is a FridgeItemViewHolder and both infos come
        // from the record methods above, which always build a ColorTextInfo.
        final FridgeAdapter.FridgeItemViewHolder holder = (FridgeAdapter.FridgeItemViewHolder) newHolder;
        final ColorTextInfo preColorTextInfo = (ColorTextInfo)preInfo;
        final ColorTextInfo postColorTextInfo = (ColorTextInfo)postInfo;

        AnimatorSet fadeAnims = new AnimatorSet();
        ObjectAnimator fadeToBlackAnim = ObjectAnimator.ofFloat(holder.getTitle(), View.ROTATION_X, 0, 90);
        ObjectAnimator fadeFromBlackAnim = ObjectAnimator.ofFloat(holder.getTitle(), View.ROTATION_X, -90, 0);
        // The reused holder already shows the new text. The start listener puts the old text back,
        // and the end listener shows the new text once the title has turned edge-on at 90 degrees.
        fadeToBlackAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                holder.getTitle().setText(preColorTextInfo.text);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                holder.getTitle().setText(postColorTextInfo.text);
            }
        });
        AnimatorSet changeAnims = new AnimatorSet();
        // The second rotation, from -90 back to 0, starts only after the first ends, so the text
        // swap happens while the title is edge-on.
        changeAnims.playSequentially(fadeToBlackAnim, fadeFromBlackAnim);
        AnimatorSet overallAnim = new AnimatorSet();
        overallAnim.playTogether(fadeAnims, changeAnims);
        // The finish must be dispatched when the flip ends, or RecyclerView keeps treating the
        // holder as animating.
        overallAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dispatchAnimationFinished(newHolder);
                animatorMap.remove(newHolder);
            }
        });

        AnimatorInfo info = animatorMap.get(newHolder);
        if (info != null) {
            // When a flip is already recorded for this holder, the new flip resumes from its
            // progress. If the old first half is still running, the new first half jumps to the
            // same play time. Otherwise the first half is set to its end and the second half to
            // the old second half's time. The old flip is then cancelled and its entry removed.
            if (info.oldTextRotator.isRunning()) {
                fadeToBlackAnim.setCurrentPlayTime(info.oldTextRotator.getCurrentPlayTime());
            } else {
                fadeToBlackAnim.setCurrentPlayTime(info.oldTextRotator.getDuration());
                fadeFromBlackAnim.setCurrentPlayTime(info.newTextRotator.getCurrentPlayTime());
            }

            info.overallAnim.cancel();
            animatorMap.remove(newHolder);
        }
        overallAnim.start();
        return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        return true;
    }

    /**
     * Maps a holder to its running flip; an entry is removed when its flip ends or is replaced.
     */
    HashMap<RecyclerView.ViewHolder, MyItemAnimator.AnimatorInfo> animatorMap = new HashMap<>();

    private class AnimatorInfo {
        Animator overallAnim;
        ObjectAnimator fadeToBlackAnim;
        ObjectAnimator fadeFromBlackAnim;

        ObjectAnimator oldTextRotator;
        ObjectAnimator newTextRotator;

        public AnimatorInfo(Animator overallAnim,
                            ObjectAnimator fadeToBlackAnim, ObjectAnimator fadeFromBlackAnim,
                            ObjectAnimator oldTextRotator, ObjectAnimator newTextRotator) {
            this.overallAnim = overallAnim;
            this.fadeToBlackAnim = fadeToBlackAnim;
            this.fadeFromBlackAnim = fadeFromBlackAnim;
            this.oldTextRotator = oldTextRotator;
            this.newTextRotator = newTextRotator;
        }
    }
}
