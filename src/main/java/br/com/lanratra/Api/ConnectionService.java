/*
 * Declares the HTTP API as a Retrofit interface. Each method maps to one request and returns a
 * Call that sends nothing until the caller executes or enqueues it. Authenticated methods take the
 * authorization value as a plain string on every call, and getToken is the request that exchanges
 * credentials for an Auth reply. Paged feeds and comment lists pass their page and size as query
 * parameters.
 */
package br.com.lanratra.Api;

import br.com.lanratra.Model.Auth;
import br.com.lanratra.Model.Establishment.ResponseEstablishment;
import br.com.lanratra.Model.Establishment.ResponseEstablishmentList;
import br.com.lanratra.Model.Post.ResponseGetPost;
import br.com.lanratra.Model.PostSearchEstablishment;
import br.com.lanratra.Model.Products.ResponseProducts;
import br.com.lanratra.Model.RatedItem;
import br.com.lanratra.Model.ResponseComment;
import br.com.lanratra.Model.ResponseEvaluation;
import br.com.lanratra.Model.ResponseFeedUser;
import br.com.lanratra.Model.ResponseLocations;
import br.com.lanratra.Model.ResponseTimeLine;
import br.com.lanratra.Model.Services.ResponseService;
import br.com.lanratra.Model.Types.ResponseTypes;
import br.com.lanratra.Model.User.ResponseGetUser;
import br.com.lanratra.Model.User.ResponseUser;
import br.com.lanratra.Model.User.UserOut;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ConnectionService {
    /**
     * Base URL for the service. The annotation paths below have no leading slash, so Retrofit
     * appends them after this trailing slash; for example, post/comment resolves under the api/
     * segment rather than replacing it.
     */
    String END_POINT = "https://beerapp-dev.example/api/";

    @POST("user/register")
    Call<ResponseUser> registerUser(@Body UserOut userOut);

    @POST("user/recovery")
    Call<ResponseBody> recoverPassword(@Body JsonObject json);

    @POST("user/changePassword")
    Call<ResponseBody> changePassword(@Header("Authorization") String auth, @Body JsonObject json);

    /**
     * FormUrlEncoded is required for the Field parameters. Grant type, username and password go
     * out as a form body, not JSON, and the reply is parsed into Auth.
     */
    @FormUrlEncoded
    @POST("token")
    Call<Auth> getToken(@Field("grant_type") String grantType, @Field("username") String username, @Field("password") String password);

    @POST("emporium/search")
    Call<ResponseEstablishmentList> searchEstablishments(@Header("Authorization") String auth, @Body PostSearchEstablishment postSearchEstablishment);

    @GET("emporium/location")
    Call<ResponseLocations> getEstablishments(@Header("Authorization") String auth);

    @GET("emporium")
    Call<ResponseEstablishment> getEmporium(@Header("Authorization") String auth, @Query("id") String id);

    @GET("emporium/types")
    Call<ResponseTypes> getTypes(@Header("Authorization") String auth);

    @GET("emporium/products")
    Call<ResponseProducts> getProducts(@Header("Authorization") String auth);

    @GET("emporium/services")
    Call<ResponseService> getServices(@Header("Authorization") String auth);

    @POST("emporium/indicate")
    Call<ResponseBody> indicateEstablishment(@Header("Authorization") String auth, @Body JsonObject json);

    /**
     * The rated items are serialized as a JSON array in the request body.
     */
    @POST("emporium/rating")
    Call<ResponseBody> rateUs(@Header("Authorization") String auth, @Body ArrayList<RatedItem> list);

    @GET("emporium/rating/categories")
    Call<ResponseEvaluation> getEvaluationCategories(@Header("Authorization") String auth);

    /**
     * Shares the user path with getUserFromIdPublic below; the two differ only in that the other
     * one adds an id query parameter.
     */
    @GET("user")
    Call<ResponseGetUser> getUser(@Header("Authorization") String auth);

    @GET("user")
    Call<ResponseGetUser> getUserFromIdPublic(@Header("Authorization") String auth, @Query("id") String id);

    @GET("post")
    Call<ResponseGetPost> getPost(@Header("Authorization") String auth, @Query("id") String id);

    @GET("post/feed")
    Call<ResponseTimeLine> getTimeLine(@Header("Authorization") String auth, @Query("id") String idFeed, @Query("page") int page, @Query("size") int size);

    @POST("post/favorite")
    Call<ResponseBody> favoritePublication(@Header("Authorization") String auth, @Body JsonObject json);

    @GET("post/user")
    Call<ResponseFeedUser> getFeedUser(@Header("Authorization") String auth, @Query("id") String id, @Query("page") int page, @Query("size") int size);

    @GET("post/user/favorite")
    Call<ResponseFeedUser> getFavorites(@Header("Authorization") String auth, @Query("id") String id, @Query("page") int page, @Query("size") int size);

    @POST("post/report")
    Call<ResponseBody> reportPublication(@Header("Authorization") String auth, @Body JsonObject json);

    /**
     * CommentController asks for page 1 with size 15 first, then for later pages with the page
     * number from its scroll listener.
     */
    @GET("post/comment")
    Call<ResponseComment> getCommentList(@Header("Authorization") String auth, @Query("id") String idFeed, @Query("page") int page, @Query("size") int size);

    /**
     * Same path as getCommentList but sent as POST with a JSON body, which CommentController fills
     * with the keys idPost and Text.
     */
    @POST("post/comment")
    Call<ResponseBody> commentPublication(@Header("Authorization") String auth, @Body JsonObject json);
}
