/*
 * Declares the HTTP endpoints the app calls, as a Retrofit interface whose paths resolve against
 * the base URL of whatever Retrofit instance builds it. Methods that return Call are run by the
 * caller with execute or enqueue. The suspend methods run inside a coroutine and hand back a
 * Response directly. Form-encoded methods send their arguments as body fields, each named by its
 * Field annotation. Replies are converted into the response classes in this package, and several
 * unrelated writes share RegisterResponse.
 */
package com.torritia.appnativabus.network

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime, so every method carries an HTTP method
 * annotation and every parameter carries a Field, Query or Part annotation.
 */
interface ApiService {
    /**
     * Sends the credentials as form fields in the POST body rather than in the URL, and the reply
     * is read into LoginResponse, whose user is nullable.
     */
    @FormUrlEncoded
    @POST("login.php")
    fun loginUser(
        @Field("email") email: String,
        @Field("password") password: String
    ): Call<LoginResponse>

    /**
     * Sends no parameters, so the GET has no query string, and the reply is read into
     * UserProfileResponse.
     */
    @GET("getUserProfile.php")
    fun getUserProfile(): Call<UserProfileResponse>

    /**
     * The reply reuses RegisterResponse, the shared result type for several unrelated write
     * endpoints.
     */
    @FormUrlEncoded
    @POST("updatePhone.php")
    fun updatePhone(@Field("phone") phone: String): Call<RegisterResponse>

    /**
     * Fetches the whole marker set in one GET, with no paging or filter parameter.
     */
    @GET("get_markers.php")
    fun getMarkers(): Call<MarkersResponse>

    /**
     * Coordinates and duration travel as strings, so the caller fixes their format, and userId is
     * sent as decimal text.
     */
    @FormUrlEncoded
    @POST("registerAparcamiento.php")
    fun registerAparcamiento(
        @Field("lat") lat: String,
        @Field("lng") lng: String,
        @Field("user_id") userId: Int,
        @Field("duration") duration: String
    ): Call<RegisterResponse>

    /**
     * Unlike registerAparcamiento, this sends no user id, and its reply type declares the message
     * as non-null.
     */
    @FormUrlEncoded
    @POST("registerAviso.php")
    fun registerAviso(
        @Field("lat") lat: String,
        @Field("lng") lng: String,
        @Field("descripcion") descripcion: String,
        @Field("duration") duration: String
    ): Call<AvisoResponse>

    // FUNCIONES PARA OFERTAS DE EMPLEO
    @GET("ofertas_empleo.php")
    fun getOfertas(): Call<OfertasResponse>

    /**
     * All eight values are required, non-null strings, and the Field names are the exact form keys
     * sent to the server.
     */
    @FormUrlEncoded
    @POST("add_oferta.php")
    fun addOferta(
        @Field("companyName") companyName: String,
        @Field("contactPerson") contactPerson: String,
        @Field("phone") phone: String,
        @Field("email") email: String,
        @Field("localidad") localidad: String,
        @Field("provincia") provincia: String,
        @Field("jobDetails") jobDetails: String,
        @Field("requirements") requirements: String
    ): Call<RegisterResponse>

    // FUNCIONES PARA PERFILES DE CONDUCTORES
    @GET("perfiles_conductores.php")
    fun getPerfiles(): Call<PerfilesResponse>

    /**
     * birthDate is a plain string, so its date format is whatever the caller passes in.
     */
    @FormUrlEncoded
    @POST("add_perfil.php")
    fun addPerfil(
        @Field("fullName") fullName: String,
        @Field("phone") phone: String,
        @Field("localidad") localidad: String,
        @Field("provincia") provincia: String,
        @Field("experience") experience: String,
        @Field("licenseType") licenseType: String,
        @Field("birthDate") birthDate: String
    ): Call<RegisterResponse>

    // FUNCIÓN PARA AÑADIR UBICACIONES
    @FormUrlEncoded
    @POST("registerMarker.php")
    fun registerMarker(
        @Field("lat") lat: String,
        @Field("lng") lng: String,
        @Field("nombre") nombre: String,
        @Field("tipo") tipo: String,
        @Field("descripcion") descripcion: String
    ): Call<RegisterResponse>
    
    // FUNCIÓN PARA ANUNCIOS DE VERSIÓN
    @GET("announcements.php")
    fun getAnnouncement(
        @Query("app_version") versionCode: Int,
        @Query("platform") platform: String = "android",
        @Query("key") key: String = "TU_TOKEN_SEGURO"
    ): Call<AnnouncementResponse>

    // FUNCIÓN PARA REPORTAR UBICACIÓN INEXISTENTE O CERRADA
    @FormUrlEncoded
    @POST("reportar_ubicacion.php")
    fun reportarUbicacion(
        @Field("id_ubicacion") id: Int,
        @Field("tipo") tipo: String,
        @Field("motivo") motivo: String
    ): Call<RegisterResponse>

    // Subir imagen desde la app
    @Multipart
    @POST("uploads/upload.php")
    suspend fun uploadImage(
        @Part image: MultipartBody.Part,
        @Part user_id: MultipartBody.Part,
        @Part username: MultipartBody.Part
    ): Response<UploadResponse>

    // Obtener lista de imágenes disponibles
    @GET("uploads/list_uploads.php")
    suspend fun listUploads(): Response<UploadsListResponse>

    // Guardar un comentario
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("uploads/save_comment.php")
    suspend fun saveComment(
        @Field("image_url") imageUrl: String,
        @Field("comment") comment: String
    ): Response<SaveCommentResponse>

    // Obtener todos los comentarios
    @GET("uploads/list_comments.php")
    suspend fun listComments(): Response<ListCommentsResponse>

    // FUNCIÓN PARA GUARDAR TOKEN FCM
    @FormUrlEncoded
    @POST("save_fcm_token.php")
    fun saveFCMToken(@Field("token") token: String): Call<Void>
}
