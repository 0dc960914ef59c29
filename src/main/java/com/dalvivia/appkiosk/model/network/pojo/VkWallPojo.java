/*
 * Reads a wall response, a JSON list under the key response, and reports likes and comments for
 * its first entry only. Every read is guarded by isResponseNotEmpty. Each can- check also needs
 * the nested likes or comments object to be non-null and its flag to equal 1. Each count goes
 * through the matching can- check, so a count is reported only when that action is allowed.
 */
package com.dalvivia.appkiosk.model.network.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VkWallPojo {

    @SerializedName("response")
    private List<ResponseBean> mResponse;

    private List<ResponseBean> getResponse() {
        return mResponse;
    }

    public boolean isCanLike() {
        return (isResponseNotEmpty()) && (
                getResponse().get(0).getLikes() != null &&
                        getResponse().get(0).getLikes().getCanLike() == 1);
    }

    /**
     * Returns 0 whenever liking is not allowed, even if likes exist; for example, a count of 12
     * with can_like 0 gives 0.
     */
    public int getLikeCount() {
        return isCanLike()?
                getResponse().get(0).getLikes().getCount() : 0;
    }

    public boolean isCanComment() {
        return (isResponseNotEmpty()) && (
                getResponse().get(0).getComments() != null &&
                        getResponse().get(0).getComments().getCanPost() == 1);
    }

    /**
     * Follows the same rule as getLikeCount: can_post 0 or a missing comments object both give 0.
     */
    public int getCommentCount() {
        return isCanComment()?
                getResponse().get(0).getComments().getCount() : 0;
    }

    /**
     * A null list and an empty list both count as empty. This check must run before get(0), which
     * would throw otherwise.
     */
    private boolean isResponseNotEmpty() {
        return (getResponse() != null) && !getResponse().isEmpty();
    }

    /**
     * The Java field names differ from the JSON keys, so each SerializedName value must match the
     * response key exactly; if a key does not match, Gson leaves that field at 0 or null.
     */
    private static class ResponseBean {
        @SerializedName("id")
        private int mId;

        @SerializedName("from_id")
        private int mFromId;

        @SerializedName("owner_id")
        private int mOwnerId;

        @SerializedName("comments")
        private CommentsBean mComments;

        @SerializedName("likes")
        private LikesBean mLikes;

        int getId() {
            return mId;
        }

        int getFromId() {
            return mFromId;
        }

        int getOwnerId() {
            return mOwnerId;
        }

        CommentsBean getComments() {
            return mComments;
        }

        LikesBean getLikes() {
            return mLikes;
        }

        /**
         * can_like is an int flag, and only the value 1 counts as allowed.
         */
        static class LikesBean {
            @SerializedName("count")
            private int mCount;

            @SerializedName("can_like")
            private int mCanLike;

            int getCount() {
                return mCount;
            }

            int getCanLike() {
                return mCanLike;
            }
        }

        static class CommentsBean {
            @SerializedName("count")
            private int mCount;

            @SerializedName("can_post")
            private int mCanPost;

            int getCount() {
                return mCount;
            }

            int getCanPost() {
                return mCanPost;
            }
        }
    }
}
