/*
 * Declares the app's HTTP endpoints for Retrofit. Each call returns an RxJava Observable, and
 * paths are relative to the Retrofit base URL. The calls cover login, logout and the tenant list;
 * push-token registration; assignment fetches; state sync through updateState; Norkart lookups;
 * media transfer, either whole-file or chunked; and uncaught-error reports.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.NorkartFacility;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.Tenant;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Api {

    /**
     * Sends email, password and a device description as form fields. The LoginResponse carries the
     * token, user data, tenants and capability flags.
     */
    @POST("api/app/login")
    @FormUrlEncoded
    Observable<LoginResponse> login(@Field("email") String email, @Field("password") String password, @Field("device") String deviceDescription);

    @GET("api/app/tenants")
    Observable<List<Tenant>> getTenants();

    @POST("api/app/logout")
    Observable<ResponseBody> logout();

    /**
     * Where the backend sends the user's push messages: the device's Firebase token.
     */
    @POST("api/app/pushToken")
    @FormUrlEncoded
    Observable<BasicResponse> updatePushToken(@Field("push_token") String pushToken);

    @GET("api/app/assignments")
    Observable<List<LightweightAssignment>> getAssignments();

    @GET("api/app/assignment/{uuid}")
    Observable<Assignment> getAssignmentByUuid(@Path("uuid") String uuid);

    /**
     * Sends the StateUpdate as the request body, holding the client's known revisions and its
     * pending mutations. The StateResponse returns data sets, each with a revision number.
     */
    @POST("api/app/state")
    Observable<StateResponse> updateState(@Body StateUpdate stateUpdate);

    /**
     * The uuid goes in the query string. The reply lists the sha1s of images the server does not
     * have.
     */
    @GET("api/app/verifyAssignmentForPreview")
    Observable<VerifyAssignmentResponse> verifyAssignmentForPreview(@Query("uuid") String uuid);

    @GET("api/app/norkart/facilities")
    Observable<List<String>> getNorkartFacilities();

    /**
     * The Java parameter is named facilityIdDotName, but it is sent as the query key facilityId.
     */
    @GET("api/app/norkart/facilitiesByName")
    Observable<List<NorkartFacility>> getNorkartFacilityByName(@Query("facilityId") String facilityIdDotName);

    /**
     * Sends a whole URL as the norkartUrl query value. Retrofit URL-encodes it like any other
     * query value.
     */
    @GET("api/app/norkart/wmsProxyGetFeatureInfo")
    Observable<NorkartWMSFeatureInfo> getNorkartWmsProxyGetFeatureInfo(@Query("norkartUrl") String url);

    /**
     * Sends a file in one request. Role, extension and sha1 go as separate multipart text parts
     * next to the file part.
     */
    @Multipart
    @POST("api/app/media/file")
    Observable<BasicResponse> uploadFile(
            @Part("role") RequestBody role,
            @Part("extension") RequestBody extension,
            @Part("sha1") RequestBody sha1,
            @Part MultipartBody.Part file
    );

    @GET("api/app/media/image")
    Observable<ResponseBody> getImage(
            @Query("sha1") String sha1,
            @Query("extension") String extension
    );

    /**
     * Reports whether an upload identified by role, extension, sha1 and size is complete, and
     * which chunk indices are missing. Size is passed as a string.
     */
    @GET("api/app/media/fileChunkStatus")
    Observable<FileChunkStatusResponse> getFileChunkStatus(
            @Query(value="role") String role,
            @Query(value="extension") String extension,
            @Query(value="sha1") String sha1,
            @Query(value="size") String size
    );

    /**
     * Uploads one chunk at chunkIndex. The returned status shows the chunks still missing, which
     * the caller can use to send the rest.
     */
    @Multipart
    @POST("api/app/media/fileChunk")
    Observable<FileChunkStatusResponse> uploadFileChunk(
            @Part("role") RequestBody role,
            @Part("extension") RequestBody extension,
            @Part("sha1") RequestBody sha1,
            @Part("size") RequestBody size,
            @Part("chunkIndex") RequestBody chunkIndex,
            @Part MultipartBody.Part file
    );

    /**
     * The ErrorReport goes as the body, and the reply is read as a String.
     */
    @POST("api/app/error")
    Observable<String> logUncaughtException(
            @Body ErrorReport errorReport
    );
}
