package com.dalvivia.appkiosk.model.network;

import com.dalvivia.appkiosk.model.network.pojo.VkUserPojo;
import com.dalvivia.appkiosk.model.network.pojo.VkWallPojo;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Client of the public VK API: a wall post's likes and comments, and a reposting user. Results
 * are delivered on the main thread.
 */
public class VKCommunicator {

    private static final String BASE_URL = "https://api.vk.com/method/";

    /**
     * An API version whose answers have the shapes of VkWallPojo and VkUserPojo.
     */
    private static final String VERSION = "5.64";

    interface VkApiService {
        @GET("wall.getById")
        Observable<VkWallPojo> getWallPost(@Query("posts") String posts, @Query("v") String version);

        @GET("users.get")
        Observable<VkUserPojo> getUser(@Query("user_ids") String userIds, @Query("fields") String fields,
                                       @Query("v") String version);
    }

    private final VkApiService apiService = ServerCommunicator.create(BASE_URL, VkApiService.class);

    private VKCommunicator() {
    }

    public static VKCommunicator getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * postId is the owner and post ids as VK writes them, e.g. "-123_456".
     */
    public Observable<VkWallPojo> getWallPost(String postId) {
        return ServerCommunicator.onMain(apiService.getWallPost(postId, VERSION));
    }

    public Observable<VkUserPojo> getUser(String userId) {
        return ServerCommunicator.onMain(apiService.getUser(userId, "can_write_private_message,photo_max", VERSION));
    }

    private static class SingletonHolder {
        public static final VKCommunicator HOLDER_INSTANCE = new VKCommunicator();
    }
}
