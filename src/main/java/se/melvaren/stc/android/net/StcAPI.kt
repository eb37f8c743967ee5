/*
 * Describes the STC server's HTTP endpoints as a Retrofit interface, from which Retrofit generates
 * the implementation. Each method becomes one request. The annotation gives the HTTP method and a
 * path relative to the base URL, @Path arguments fill its {placeholders}, @Query arguments go in
 * the query string, and @Field, @Part or @Body arguments form the body. The auth/ calls other than
 * resetPassword return AuthResponse. A null token argument leaves the Authorization header out,
 * because Retrofit skips null header values. Call results run only when executed or enqueued.
 * Observable and Completable results send the request when subscribed and report a non-2xx status
 * as an error. The exception is Observable<Response<ResponseBody>>, which emits the response
 * whatever its status.
 */
package se.melvaren.stc.android.net

import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import se.melvaren.stc.android.booking.BookingRequest
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.database.entites.TableCheckPointsBooking
import se.melvaren.stc.android.database.entites.TableCheckpoint
import se.melvaren.stc.android.net.model.Actor
import se.melvaren.stc.android.net.model.ActorDirectRequestBody
import se.melvaren.stc.android.net.model.ActorPassRequestBody
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.AuthResponse
import se.melvaren.stc.android.net.model.BLCContainerInfo
import se.melvaren.stc.android.net.model.ChangeRouteRequestBody
import se.melvaren.stc.android.net.model.ChatMessageWrapper
import se.melvaren.stc.android.net.model.ChatWrapper
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.net.model.CreateNotificationRequest
import se.melvaren.stc.android.net.model.DeliveryRequestBody
import se.melvaren.stc.android.net.model.FileUploadResponse
import se.melvaren.stc.android.net.model.Job
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.NotificationType
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageItem
import se.melvaren.stc.android.net.model.Route
import se.melvaren.stc.android.net.model.SendEmail
import se.melvaren.stc.android.net.model.Supplier
import se.melvaren.stc.android.net.model.UnloadingArea
import se.melvaren.stc.android.net.model.User
import se.melvaren.stc.android.net.model.UserGroup
import se.melvaren.stc.android.net.model.WANotification

/**
 * STC server API. Every token argument is the full "Bearer <access_token>" value
 * (see generateToken) and goes in the Authorization header.
 * Observable<String> results are JSON strings (ids, pins, job ids).
 */
interface StcAPI {

    // ---- authentication

    @POST("auth/app-token")
    fun authenticateCall(): Call<AuthResponse>

    /**
     * Sends refresh_token as a form field along with the current user token in the header. It
     * returns a Call, so the caller chooses whether to run it with execute on the current thread
     * or with enqueue.
     */
    @FormUrlEncoded
    @POST("auth/refresh")
    fun userTokenRefreshCall(@Header("Authorization") userToken: String?,
                             @Field("refresh_token") refreshToken: String): Call<AuthResponse>

    /**
     * Logs in with form fields, and the email argument is sent under the field name username. This
     * call has no Authorization header.
     */
    @FormUrlEncoded
    @POST("auth/token")
    fun authenticateUser(@Field("username") email: String,
                         @Field("password") password: String): Observable<AuthResponse>

    /**
     * The reset token travels as a form field, not as a header, and the raw ResponseBody is
     * returned without parsing.
     */
    @FormUrlEncoded
    @POST("auth/reset-password")
    fun resetPassword(@Field("token") resetToken: String,
                      @Field("password") password: String): Observable<ResponseBody>

    // ---- current user

    @GET("users/me")
    fun me(@Header("Authorization") token: String?): Observable<User>

    /**
     * Sends the whole User as the PUT body, so the server receives every field the converter
     * serialises, not only the language.
     */
    @PUT("users/me")
    fun changeLanguage(@Header("Authorization") token: String?, @Body user: User): Observable<ResponseBody>

    /**
     * Emits one list of permission name strings per subscription.
     */
    @GET("users/me/permissions")
    fun getPermissions(@Header("Authorization") token: String?): Observable<List<String>>

    /**
     * Uses the same Container model as getContainers but reads it from the route-containers path.
     */
    @GET("users/me/route-containers")
    fun getRouteContainers(@Header("Authorization") token: String?): Observable<List<Container>>

    @GET("users/me/containers")
    fun getContainers(@Header("Authorization") token: String?): Observable<List<Container>>

    /**
     * Unloading areas of the current user's routes, as the UnloadingArea network model that
     * getUnloadingArea also returns.
     */
    @GET("users/me/route-unloading-areas")
    fun getRouteUnloadingAreas(@Header("Authorization") token: String?): Observable<List<UnloadingArea>>

    /**
     * The response is parsed straight into the Room entity TableCheckpoint, so that entity's
     * serialised fields decide what is read from the JSON.
     */
    @GET("users/me/checkpoints")
    fun getCheckPoints(@Header("Authorization") token: String?): Observable<List<TableCheckpoint>>

    /**
     * Registers a push device token for the user named in the path. The Boolean Enabled field is
     * sent as the text true or false.
     */
    @FormUrlEncoded
    @POST("users/{userId}/devices")
    fun registerToken(@Header("Authorization") token: String?,
                      @Path("userId") userId: String,
                      @Field("DeviceType") deviceType: String,
                      @Field("Enabled") enabled: Boolean,
                      @Field("DeviceToken") deviceToken: String): Observable<ResponseBody>

    /**
     * Retrofit percent-encodes the device token for the path, so a slash in it becomes %2F instead
     * of adding a path segment.
     */
    @DELETE("users/{userId}/devices/{deviceToken}")
    fun unRegisterToken(@Header("Authorization") token: String?,
                        @Path("userId") userId: String,
                        @Path("deviceToken") deviceToken: String): Observable<ResponseBody>

    // ---- access key (app token) actor

    @FormUrlEncoded
    @POST("access/validate")
    fun validateActor(@Header("Authorization") token: String?,
                      @Field("Pin") pin: String,
                      @Field("AccessKey") accessKey: String): Observable<String>

    /**
     * Reads an Actor under access/; getRelatedActor reads the same model from actors/.
     */
    @GET("access/actors/{actorId}")
    fun getActor(@Header("Authorization") token: String?, @Path("actorId") actorId: String): Observable<Actor>

    /**
     * PUTs the whole Actor as the body, so every serialised field is sent, not just one. The
     * Completable completes with no value on a 2xx status.
     */
    @PUT("access/actors/{actorId}")
    fun updatePlateNumber(@Header("Authorization") token: String?,
                          @Path("actorId") actorId: String,
                          @Body actor: Actor): Completable

    /**
     * Pin, booking reference and geo location go as form fields. Unlike openActorCheckpoint, this
     * call sends no Reason field and uses the access/ path.
     */
    @FormUrlEncoded
    @POST("access/checkpoints/{checkpointId}/open")
    fun openCheckpoint(@Header("Authorization") token: String?,
                       @Path("checkpointId") checkpointId: String,
                       @Field("Pin") pin: String,
                       @Field("BookingReference") bookingReference: String,
                       @Field("GeoLocation") geoLocation: String): Observable<String>

    /**
     * Reads one Job by the id in the path.
     */
    @GET("access/jobs/{jobId}")
    fun getJob(@Header("Authorization") token: String?, @Path("jobId") jobId: String): Observable<Job>

    // ---- actors (user token)

    @GET("actors/{actorId}")
    fun getRelatedActor(@Header("Authorization") token: String?,
                        @Path("actorId") relatedActorId: String): Observable<Actor>

    /**
     * Completes with no value on success, and a non-2xx status arrives as an error.
     */
    @DELETE("actors/{actorId}")
    fun deleteActor(@Header("Authorization") token: String?, @Path("actorId") actorId: String): Completable

    /**
     * Uses the same form as openCheckpoint plus a Reason field, sent to checkpoints/ instead of
     * access/checkpoints/.
     */
    @FormUrlEncoded
    @POST("checkpoints/{checkpointId}/open")
    fun openActorCheckpoint(@Header("Authorization") token: String?,
                            @Path("checkpointId") checkpointId: String,
                            @Field("Pin") pin: String,
                            @Field("BookingReference") bookingReference: String,
                            @Field("GeoLocation") geoLocation: String,
                            @Field("Reason") reason: String): Observable<String>

    // ---- routes and delivery

    @GET("routes")
    fun getRoutes(@Header("Authorization") token: String?,
                  @Query("date") date: String,
                  @Query("containerIds") containerIds: List<String>): Observable<List<Route>>

    /**
     * getRoutes above sends each container id as its own query parameter, so [a, b] gives
     * containerIds=a&containerIds=b. This call instead names one container and one route in the
     * path.
     */
    @GET("containers/{containerId}/routes/{routeId}")
    fun getRoute(@Header("Authorization") token: String?,
                 @Path("containerId") containerId: String,
                 @Path("routeId") routeId: String): Observable<Route>

    /**
     * Because the result is Response<ResponseBody>, a non-2xx status reaches the subscriber as a
     * normal emission. The caller must check isSuccessful itself.
     */
    @PUT("containers/{containerId}/routes/{routeId}")
    fun changeRoute(@Header("Authorization") token: String?,
                    @Path("containerId") containerId: String,
                    @Path("routeId") routeId: String,
                    @Body body: ChangeRouteRequestBody): Observable<Response<ResponseBody>>

    /**
     * As with changeRoute, HTTP errors arrive as an emitted Response rather than as onError.
     */
    @POST("deliveries")
    fun deliver(@Header("Authorization") token: String?,
                @Body body: DeliveryRequestBody): Observable<Response<ResponseBody>>

    /**
     * Reads one UnloadingArea by id, the same model that getRouteUnloadingAreas returns in a list.
     */
    @GET("unloading-areas/{unloadingAreaId}")
    fun getUnloadingArea(@Header("Authorization") token: String?,
                         @Path("unloadingAreaId") unloadingAreaId: String): Observable<UnloadingArea>

    // ---- containers

    @GET("containers/{containerId}")
    fun getContainer(@Header("Authorization") token: String?,
                     @Path("containerId") containerId: String): Observable<BLCContainerInfo>

    /**
     * Users attached to a container, as the same User model that me returns.
     */
    @GET("containers/{containerId}/users")
    fun getUsersForContainer(@Header("Authorization") token: String?,
                             @Path("containerId") containerId: String): Observable<List<User>>

    /**
     * Parsed straight into the Room entity TableBookingUnloadingArea, so the entity's serialised
     * fields decide what is read from the JSON.
     */
    @GET("containers/{containerId}/unloading-areas")
    fun getBookingUnloadingAreas(@Header("Authorization") token: String?,
                                 @Path("containerId") containerId: String): Observable<List<TableBookingUnloadingArea>>

    /**
     * Like getBookingUnloadingAreas, this parses into a Room entity, here TableCheckPointsBooking.
     */
    @GET("containers/{containerId}/checkpoints")
    fun getBookingCheckPoints(@Header("Authorization") token: String?,
                              @Path("containerId") containerId: String): Observable<List<TableCheckPointsBooking>>

    /**
     * Suppliers of one container; addSupplier posts a new one to the same path.
     */
    @GET("containers/{containerId}/suppliers")
    fun getSuppliers(@Header("Authorization") token: String?,
                     @Path("containerId") containerId: String): Observable<List<Supplier>>

    /**
     * Two container ids take part. The path names the container that receives the supplier, and
     * the ContainerID form field carries the containerId argument, which may be a different one.
     */
    @FormUrlEncoded
    @POST("containers/{containerId}/suppliers")
    fun addSupplier(@Header("Authorization") token: String?,
                    @Path("containerId") destinationContainerId: String,
                    @Field("SupplierName") supplierName: String,
                    @Field("ContainerID") containerId: String): Completable

    // ---- BLC notifications

    @GET("containers/{containerId}/notifications")
    fun getNotifications(@Header("Authorization") token: String?,
                         @Path("containerId") containerId: String,
                         @Query("fromDate") fromDate: String,
                         @Query("toDate") toDate: String): Observable<List<Notification>>

    /**
     * Uses the same date range query as getNotifications but reads from booking-notifications.
     * Both dates are sent exactly as the caller formats them.
     */
    @GET("containers/{containerId}/booking-notifications")
    fun getBookingNotifications(@Header("Authorization") token: String?,
                                @Path("containerId") containerId: String,
                                @Query("fromDate") fromDate: String,
                                @Query("toDate") toDate: String): Observable<List<Notification>>

    /**
     * Posts a CreateNotificationRequest as JSON-converted body and emits the server's String
     * answer.
     */
    @POST("containers/{containerId}/notifications")
    fun createNotification(@Header("Authorization") token: String?,
                           @Path("containerId") containerId: String,
                           @Body body: CreateNotificationRequest): Observable<String>

    /**
     * PUTs the full Notification under both its container id and notification id, while getBLC
     * reads one by the notification id alone.
     */
    @PUT("containers/{containerId}/notifications/{notificationId}")
    fun updateNotification(@Header("Authorization") token: String?,
                           @Path("containerId") containerId: String,
                           @Path("notificationId") notificationId: String,
                           @Body notification: Notification): Completable

    /**
     * Needs both ids in the path and completes with no value on success.
     */
    @DELETE("containers/{containerId}/notifications/{notificationId}")
    fun deleteNotification(@Header("Authorization") token: String?,
                           @Path("containerId") containerId: String,
                           @Path("notificationId") notificationId: String): Completable

    /**
     * Reads a Notification by its id only, with no container id in the path.
     */
    @GET("notifications/{notificationId}")
    fun getBLC(@Header("Authorization") token: String?,
               @Path("notificationId") notificationId: String): Observable<Notification>

    /**
     * POST with no parameters, so only the Authorization header and an empty body are sent.
     */
    @POST("pins")
    fun generatePin(@Header("Authorization") token: String?): Observable<String>

    // ---- package groups, items, images

    @POST("containers/{containerId}/notifications/{notificationId}/package-groups")
    fun addPackageGroup(@Header("Authorization") token: String?,
                        @Path("containerId") containerId: String,
                        @Path("notificationId") notificationId: String,
                        @Body packageGroup: PackageGroup): Observable<String>

    /**
     * The path needs the container, notification and package group ids, such as an id emitted by
     * addPackageGroup.
     */
    @POST("containers/{containerId}/notifications/{notificationId}/package-groups/{packageGroupId}/package-items")
    fun addPackageItem(@Header("Authorization") token: String?,
                       @Path("containerId") containerId: String,
                       @Path("notificationId") notificationId: String,
                       @Path("packageGroupId") packageGroupId: String,
                       @Body packageItem: PackageItem): Completable

    /**
     * The item is addressed by four path ids and replaced by the PackageItem body.
     */
    @PUT("containers/{containerId}/notifications/{notificationId}/package-groups/{packageGroupId}/package-items/{packageItemId}")
    fun updatePackageItem(@Header("Authorization") token: String?,
                          @Path("containerId") containerId: String,
                          @Path("notificationId") notificationId: String,
                          @Path("packageGroupId") packageGroupId: String,
                          @Path("packageItemId") packageItemId: String,
                          @Body packageItem: PackageItem): Completable

    /**
     * Uses the same four-id path as updatePackageItem, with no body.
     */
    @DELETE("containers/{containerId}/notifications/{notificationId}/package-groups/{packageGroupId}/package-items/{packageItemId}")
    fun deletePackageItem(@Header("Authorization") token: String?,
                          @Path("containerId") containerId: String,
                          @Path("notificationId") notificationId: String,
                          @Path("packageGroupId") packageGroupId: String,
                          @Path("packageItemId") packageItemId: String): Completable

    /**
     * Addresses the group by its own id only, with no container or notification in the path.
     */
    @PUT("package-groups/{packageGroupId}")
    fun commonUpdatePackageGroup(@Header("Authorization") token: String?,
                                 @Path("packageGroupId") packageGroupId: String,
                                 @Body packageGroup: PackageGroup): Completable

    /**
     * Deletes a group by its id alone and completes with no value on success.
     */
    @DELETE("package-groups/{packageGroupId}")
    fun commonDeletePackageGroup(@Header("Authorization") token: String?,
                                 @Path("packageGroupId") packageGroupId: String): Completable

    /**
     * Sends only the file name, folder path, extension and type as form fields. No file content is
     * part of this request.
     */
    @FormUrlEncoded
    @POST("package-groups/{packageGroupId}/images")
    fun packageGroupImages(@Header("Authorization") token: String?,
                           @Path("packageGroupId") packageGroupId: String,
                           @Field("FileName") fileName: String,
                           @Field("FolderPath") folderPath: String,
                           @Field("Extension") extension: String,
                           @Field("Type") type: String): Observable<ResponseBody>

    /**
     * Both the group id and the image id go in the path, and the raw body is returned.
     */
    @DELETE("package-groups/{packageGroupId}/images/{imageId}")
    fun deleteImage(@Header("Authorization") token: String?,
                    @Path("packageGroupId") packageGroupId: String,
                    @Path("imageId") imageId: String): Observable<ResponseBody>

    @Multipart
    @POST("files")
    fun uploadFile(@Header("Authorization") token: String?,
                   @Query("type") type: String,
                   @Part file: MultipartBody.Part): Observable<FileUploadResponse>

    // ---- bookings (actors)

    @POST("bookings/search")
    fun getBookings(@Header("Authorization") token: String?,
                    @Body request: BookingRequest): Observable<List<ActorSearch>>

    /**
     * Reads one booking by actor id as an ActorSearch, the model that getBookings returns in a
     * list.
     */
    @GET("bookings/{actorId}")
    fun getActorSearch(@Header("Authorization") token: String?,
                       @Path("actorId") actorId: String): Observable<ActorSearch>

    /**
     * Creates a direct booking; updateBookings PUTs the same ActorDirectRequestBody to the actor's
     * own path.
     */
    @POST("bookings/direct")
    fun postBookings(@Header("Authorization") token: String?,
                     @Body body: ActorDirectRequestBody): Observable<ResponseBody>

    /**
     * The actor id in the path selects which direct booking the body replaces.
     */
    @PUT("bookings/direct/{actorId}")
    fun updateBookings(@Header("Authorization") token: String?,
                       @Path("actorId") actorId: String,
                       @Body body: ActorDirectRequestBody): Observable<ResponseBody>

    /**
     * Creates a pass booking; updatePassBookings PUTs the same ActorPassRequestBody to the actor's
     * own path.
     */
    @POST("bookings/pass")
    fun postPassBookings(@Header("Authorization") token: String?,
                         @Body body: ActorPassRequestBody): Observable<ResponseBody>

    /**
     * Replaces the pass booking of the actor named in the path.
     */
    @PUT("bookings/pass/{actorId}")
    fun updatePassBookings(@Header("Authorization") token: String?,
                           @Path("actorId") actorId: String,
                           @Body body: ActorPassRequestBody): Observable<ResponseBody>

    /**
     * Package groups under an actor rather than under a container notification.
     */
    @POST("actors/{actorId}/package-groups")
    fun addActorPackageGroup(@Header("Authorization") token: String?,
                             @Path("actorId") actorId: String,
                             @Body packageGroup: PackageGroup): Observable<String>

    /**
     * The path needs the actor id and the package group id, such as an id emitted by
     * addActorPackageGroup.
     */
    @POST("actors/{actorId}/package-groups/{packageGroupId}/package-items")
    fun addActorPackageItem(@Header("Authorization") token: String?,
                            @Path("actorId") actorId: String,
                            @Path("packageGroupId") packageGroupId: String,
                            @Body packageItem: PackageItem): Completable

    /**
     * The item is addressed by its id alone and replaced by the PackageItem body.
     */
    @PUT("package-items/{packageItemId}")
    fun updateActorPackageItem(@Header("Authorization") token: String?,
                               @Path("packageItemId") packageItemId: String,
                               @Body packageItem: PackageItem): Completable

    /**
     * Deletes an item by its id alone, using the same path as updateActorPackageItem.
     */
    @DELETE("package-items/{packageItemId}")
    fun deleteAcotrPackageItem(@Header("Authorization") token: String?,
                               @Path("packageItemId") packageItemId: String): Completable

    // ---- waiting-area (WA) notifications

    @GET("containers/{containerId}/wa-notifications")
    fun getBookingWANotifications(@Header("Authorization") token: String?,
                                  @Path("containerId") containerId: String,
                                  @Query("fromDate") fromDate: String,
                                  @Query("toDate") toDate: String): Observable<List<WANotification>>

    /**
     * Reads one WANotification by its id, the model that getBookingWANotifications returns in a
     * list.
     */
    @GET("wa-notifications/{waNotificationId}")
    fun getWA(@Header("Authorization") token: String?,
              @Path("waNotificationId") waNotificationId: String): Observable<WANotification>

    /**
     * Status is an Int form field sent as its decimal text, so 2 goes as Status=2.
     */
    @FormUrlEncoded
    @PUT("wa-notifications/{waNotificationId}/status")
    fun confirmDenyWANotification(@Header("Authorization") token: String?,
                                  @Path("waNotificationId") waNotificationId: String,
                                  @Field("Status") status: Int): Observable<ResponseBody>

    // ---- push notifications and chat

    @GET("push-notifications")
    fun getPushNotification(@Header("Authorization") token: String?,
                            @Query("page") page: Int,
                            @Query("count") count: Int,
                            @Query("type") type: String): Observable<ChatWrapper>

    /**
     * Same endpoint as getPushNotification but without the type parameter, so the query is only
     * page and count, for example page=1&count=20.
     */
    @GET("push-notifications")
    fun getPushNotificationAll(@Header("Authorization") token: String?,
                               @Query("page") page: Int,
                               @Query("count") count: Int): Observable<ChatWrapper>

    /**
     * The language is passed as a query parameter exactly as the caller gives it.
     */
    @GET("notification-types")
    fun getNotificationTypes(@Header("Authorization") token: String?,
                             @Query("language") language: String): Observable<List<NotificationType>>

    /**
     * POST on this path subscribes, and unSubscribePushNotificationType sends DELETE to the same
     * path.
     */
    @POST("notification-types/{notificationTypeId}/subscription")
    fun subscribePushNotificationType(@Header("Authorization") token: String?,
                                      @Path("notificationTypeId") notificationTypeId: String): Observable<ResponseBody>

    /**
     * Removes the subscription that subscribePushNotificationType creates on the same path.
     */
    @DELETE("notification-types/{notificationTypeId}/subscription")
    fun unSubscribePushNotificationType(@Header("Authorization") token: String?,
                                        @Path("notificationTypeId") notificationTypeId: String): Observable<ResponseBody>

    // Retrofit takes no @Path after a @Query: the ids that callers pass last go as query parameters
    @GET("chats")
    fun getChats(@Header("Authorization") token: String?,
                 @Query("page") page: Int,
                 @Query("count") count: Int,
                 @Query("userId") userId: String): Observable<ChatMessageWrapper>

    /**
     * Reads one UserGroup by the id in the path.
     */
    @GET("user-groups/{groupId}")
    fun getUserGroup(@Header("Authorization") token: String?,
                     @Path("groupId") groupId: String): Observable<UserGroup>

    /**
     * Members is a List field, so Retrofit repeats it once per element: [u1, u2] gives
     * Members=u1&Members=u2. Status goes as true or false.
     */
    @FormUrlEncoded
    @POST("channels")
    fun createChannel(@Header("Authorization") token: String?,
                      @Field("ChannelName") channelName: String,
                      @Field("CustomType") customType: String,
                      @Field("Data") data: String,
                      @Field("Status") status: Boolean,
                      @Field("CreatedAt") createdAt: String,
                      @Field("Members") members: List<String>): Observable<String>

    /**
     * Query parameters follow declaration order: page, channelId, count.
     */
    @GET("messages")
    fun getMessages(@Header("Authorization") token: String?,
                    @Query("page") page: Int,
                    @Query("channelId") channelId: String,
                    @Query("count") count: Int): Observable<ChatWrapper>

    /**
     * Marks a channel as read with a PUT that has no body parameter, so Retrofit sends an empty
     * body.
     */
    @PUT("channels/{channelId}/read")
    fun setReadMessage(@Header("Authorization") token: String?,
                       @Path("channelId") channelId: String): Observable<ResponseBody>

    // ---- support

    @POST("emails")
    fun sendEmail(@Header("Authorization") token: String?, @Body email: SendEmail): Observable<ResponseBody>
}
