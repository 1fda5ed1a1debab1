/*
 * Retrofit interface for the group feature. Each method returns a Call that the caller must
 * enqueue or execute. Replies deserialize into BaseResponse subclasses that add a data payload, so
 * callers check for a null body and getStatusCode before reading data. Most endpoints are POST
 * with query parameters. applyGroup and the approval calls send a JSON body, and getImageUploadUrl
 * is the only GET.
 */
package com.caltato.cozyou.group.api;

import com.caltato.cozyou.group.model.GroupActionApproveRequest;
import com.caltato.cozyou.group.model.GroupApproveListRequest;
import com.caltato.cozyou.group.model.GroupApproveResponse;
import com.caltato.cozyou.group.model.GroupDetailLatestResponse;
import com.caltato.cozyou.group.model.GroupItemResponse;
import com.caltato.cozyou.group.model.GroupJoinResponse;
import com.caltato.cozyou.group.model.GroupMemberResponse;
import com.caltato.cozyou.group.model.create.GroupApplyRequestBody;
import com.caltato.cozyou.group.model.image.ImageUrlResponse;
import com.caltato.cozyou.network.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 兴趣小组接口。Paths carry no host or leading slash; simple args go as query parameters, bodies as JSON.
 */
public interface GroupApi {
    @POST("v1/group/mine")
    Call<GroupItemResponse> getMineGroupList();

    @POST("v1/group/find")
    Call<GroupItemResponse> getFindGroupList(@Query("offset") int offset, @Query("size") int size);

    /** tab = GroupTabConfig index */
    @POST("v1/group/tab")
    Call<GroupItemResponse> getGroupsByTab(@Query("page") int page, @Query("size") int size, @Query("tab") int tab);

    /** list = JSON array of the groupIds already shown */
    @POST("v1/group/hot")
    Call<GroupItemResponse> getHotGroups(@Query("list") String list, @Query("size") int size);

    /**
     * The three lastId values are primitive ints, so all five query parameters are sent on every
     * call.
     */
    @POST("v1/group/articles")
    Call<GroupDetailLatestResponse> getGroupLatestArticles(@Query("groupId") int groupId, @Query("size") int size,
                                                           @Query("lastId1") int lastId1, @Query("lastId2") int lastId2,
                                                           @Query("lastId3") int lastId3);

    /**
     * Group ids are Strings here but an int in getGroupLatestArticles, so callers convert
     * depending on the endpoint.
     */
    @POST("v1/group/quit")
    Call<BaseResponse> quitGroup(@Query("groupId") String groupId);

    @POST("v1/group/members")
    Call<GroupMemberResponse> getGroupMembers(@Query("groupId") String groupId);

    /**
     * The only GET endpoint. format goes as a query string.
     */
    @GET("v1/articles/publish/url")
    Call<ImageUrlResponse> getImageUploadUrl(@Query("format") String format);

    @POST("v1/group/apply")
    Call<BaseResponse> applyGroup(@Body GroupApplyRequestBody body);

    /**
     * Both approval lookups take the same request type and return GroupApproveResponse.
     */
    @POST("v1/group/approve/ids")
    Call<GroupApproveResponse> getCollectIdList(@Body GroupApproveListRequest request);

    @POST("v1/group/approve/list")
    Call<GroupApproveResponse> getApproveList(@Body GroupApproveListRequest request);

    /** type 1 pass / 2 deny */
    @POST("v1/group/approve/action")
    Call<BaseResponse> approve(@Body GroupActionApproveRequest request);

    /** data.joinState: 1 joined, 2 pending */
    @POST("v1/group/join")
    Call<GroupJoinResponse> joinGroup(@Query("groupId") String groupId, @Query("reason") String reason);

    /**
     * GroupMemberAdapter passes the member's uuid as uid and treats status 200 as a completed
     * removal.
     */
    @POST("v1/group/member/remove")
    Call<BaseResponse> removeMember(@Query("groupId") String groupId, @Query("uid") String uid);
}
