/*
 * Reads a user response whose JSON key response holds a list and answers questions about its first
 * element only. Each public method first checks that the list is neither null nor empty, and
 * otherwise falls back to a fixed value: false for the messaging flag, an empty string for the
 * photo and 1 for the id.
 */
package com.dalvivia.appkiosk.model.network.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VkUserPojo {

    @SerializedName("response")
    private List<ResponseBean> mResponse;

    private List<ResponseBean> getResponse() {
        return mResponse;
    }

    /**
     * Returns true only when the first entry's can_write_private_message is exactly 1; any other
     * number, such as 0, gives false.
     */
    public boolean isCanWritePrivateMessage(){
        return  (getResponse()!=null)&&
                !getResponse().isEmpty()&&
                getResponse().get(0).getCanWritePrivateMessage() == 1;
    }

    @SuppressWarnings("ConstantConditions")
    public String getPhoto(){
        return (getResponse()!=null)&&
                !getResponse().isEmpty()?
                getResponse().get(0).getPhotoMax():"";
    }

    /**
     * With no entries the fallback id is 1, not 0 or -1, so a caller cannot tell a missing user
     * from user 1 by this value alone.
     */
    public int getId(){
        return   (getResponse()!=null)&&
                !getResponse().isEmpty()?getResponse().get(0).getId():1;
    }

    private static class ResponseBean {
        @SerializedName("can_write_private_message")
        private int mCanWritePrivateMessage;

        @SerializedName("id")
        private int mId;

        @SerializedName("photo_max")
        private String mPhotoMax;

        int getCanWritePrivateMessage() {
            return mCanWritePrivateMessage;
        }

        int getId() {
            return mId;
        }

        public String getPhotoMax() {
            return mPhotoMax;
        }
    }
}
