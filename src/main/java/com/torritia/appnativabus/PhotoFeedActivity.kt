/*
 * Shows a scrollable feed of uploaded images with their comments. The user can add a photo from
 * the camera or the gallery and comment on any image. PhotoFeedActivity hosts PhotoFeedScreen,
 * which keeps the posts in a snapshot list that loadFeed refills from the server's image list and
 * comment map. Both image sources end in uploadImage, whose completion callback runs loadFeed, so
 * a successful upload refreshes the feed. The user id and name sent with uploads are read from the
 * "auth" preferences that LoginCallback writes. Comments are saved under the image URL, the same
 * key loadFeed uses to attach them to posts.
 */
package com.torritia.appnativabus

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torritia.appnativabus.network.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class PhotoFeedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requests camera permission with request code 1001 every time the activity is created,
        // before the content is set.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            1001
        )
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    PhotoFeedScreen()
                }
            }
        }
    }
}

/**
 * Dialog, loading and upload flags are kept in remembered state, so they survive recomposition but
 * not recreation of the activity. posts is a snapshot list, so each clear and addAll in loadFeed
 * redraws the LazyColumn.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoFeedScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val posts = remember { mutableStateListOf<Post>() }
    // Read on each recomposition. 0 and an empty name are the defaults when no login has stored
    // values.
    val sharedPreferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    val userId = sharedPreferences.getInt("user_id", 0)
    val userName = sharedPreferences.getString("username", "") ?: ""

    var isLoading by remember { mutableStateOf(true) }
    var isUploading by remember { mutableStateOf(false) }
    var showUploadDialog by remember { mutableStateOf(false) }
    // Non-null while the comment dialog is open. It also tells which post's imageUrl the comment
    // is saved under.
    var commentDialogPost by remember { mutableStateOf<Post?>(null) }
    var newComment by remember { mutableStateOf("") }
    // Holds the camera's target file between the TakePicture launch and its result, because the
    // result only reports success and not the file.
    var tempFile by remember { mutableStateOf<File?>(null) }

    val listState = rememberLazyListState()

    // GetContent hands back a content Uri, which cannot be sent as a file directly. A null Uri
    // means the user backed out, and nothing happens.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            scope.launch {
                isUploading = true
                // Copy the picked image into the cache so it can be sent as a file
                val file = withContext(Dispatchers.IO) {
                    // createTempFile puts random digits between the gallery_ prefix and .jpg, so
                    // repeated picks never overwrite each other in the cache.
                    File.createTempFile("gallery_", ".jpg", context.cacheDir).also { file ->
                        context.contentResolver.openInputStream(it)?.use { input ->
                            file.outputStream().use { output -> input.copyTo(output) }
                        }
                    }
                }
                // onDone reloads the feed only after a successful upload. isUploading stays true
                // until the copy, the upload, the success snackbar and that reload have all
                // finished.
                uploadImage(file, userId, userName, snackbarHostState) {
                    loadFeed(posts, snackbarHostState) { isLoading = it }
                }
                isUploading = false
            }
        }
    }

    val takePhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && tempFile != null) {
            scope.launch {
                // Reads tempFile again inside the coroutine: it is a delegated state property, so
                // Kotlin cannot smart-cast it after the earlier null check.
                val file = tempFile ?: return@launch
                isUploading = true
                uploadImage(file, userId, userName, snackbarHostState) {
                    loadFeed(posts, snackbarHostState) { isLoading = it }
                }
                isUploading = false
            }
        }
    }

    // Runs once, on first composition, to fill the feed. Later loads come from the refresh button,
    // uploads and new comments.
    LaunchedEffect(Unit) {
        loadFeed(posts, snackbarHostState, { isLoading = it })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Feed de Usuarios") },
                navigationIcon = {
                    IconButton(onClick = { (context as? ComponentActivity)?.finish() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Atrás")
                    }
                },
                actions = {
                    IconButton(onClick = {
                        scope.launch { loadFeed(posts, snackbarHostState, { isLoading = it }) }
                    }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refrescar")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                FloatingActionButton(
                    onClick = { showUploadDialog = true }, 
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Icon(Icons.Filled.AddPhotoAlternate, contentDescription = "Subir foto")
                }
                ExtendedFloatingActionButton(
                    onClick = { scope.launch { listState.animateScrollToItem(0) } },
                    icon = { Icon(Icons.Filled.ArrowUpward, contentDescription = null) },
                    text = { Text("Inicio") }
                )
            }
        }
    ) { padding ->
        if (isLoading && posts.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.padding(padding)
            ) {
                // Reached once a load has finished with no posts. For example, this happens when
                // the server returned only URLs that do not start with http.
                if (posts.isEmpty()) {
                    item { EmptyFeedView() }
                }
                // Cards are keyed by image URL, so each URL must appear only once in posts. The
                // key lets Compose keep each card's state when loadFeed rebuilds the list.
                items(posts, key = { it.imageUrl }) { post ->
                    PostCard(
                        post = post,
                        onCommentClick = {
                            commentDialogPost = post
                            newComment = ""
                        }
                    )
                }
            }
        }

        // The dialog has no confirm button; each choice starts its own picker and closes the
        // dialog itself.
        if (showUploadDialog) {
            AlertDialog(
                onDismissRequest = { showUploadDialog = false },
                confirmButton = {},
                title = { Text("Agregar nueva foto") },
                text = {
                    Column {
                        Text("Elige una opción")
                        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                            // The target file and its FileProvider Uri are created and stored
                            // before the camera launches, so the TakePicture result handler can
                            // find the file.
                            TextButton(onClick = {
                                val (file, uri) = createTempImageUri(context)
                                tempFile = file
                                takePhotoLauncher.launch(uri)
                                showUploadDialog = false
                            }) { Text("Cámara") }
                            TextButton(onClick = {
                                pickImageLauncher.launch("image/*")
                                showUploadDialog = false
                            }) { Text("Galería") }
                        }
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showUploadDialog = false }) { Text("Cancelar") }
                }
            )
        }

        // Shown while commentDialogPost is set. newComment was cleared when a card opened the
        // dialog, so text typed for an earlier post does not carry over.
        commentDialogPost?.let { post ->
            AlertDialog(
                onDismissRequest = { commentDialogPost = null },
                confirmButton = {
                    Button(onClick = {
                        scope.launch {
                            // Any exception from saveComment, such as a network error, lands in
                            // the catch and is reported in a snackbar.
                            try {
                                ApiClient.apiService.saveComment(post.imageUrl, newComment)
                                // The dialog closes and the text clears only after saveComment
                                // returns without throwing; on an error both stay so the comment
                                // can be sent again.
                                newComment = ""
                                commentDialogPost = null
                                snackbarHostState.showSnackbar("Comentario añadido")
                                // A card's comment list is only filled by loadFeed, so this reload
                                // is what makes the new comment appear. It starts after the
                                // snackbar is dismissed, because showSnackbar suspends until then.
                                loadFeed(posts, snackbarHostState) { isLoading = it }
                            } catch (e: Exception) {
                                snackbarHostState.showSnackbar("Error al añadir comentario: ${e.localizedMessage}")
                            }
                        }
                    }) { Text("Añadir") }
                },
                title = { Text("Comentarios") },
                text = {
                    OutlinedTextField(
                        value = newComment,
                        onValueChange = { newComment = it },
                        label = { Text("Escribe un comentario") }
                    )
                },
                dismissButton = {
                    TextButton(onClick = { commentDialogPost = null }) { Text("Cerrar") }
                }
            )
        }

        // Visible while isUploading is true, which spans the copy, the upload and the reload that
        // follows it.
        if (isUploading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Refreshes the posts in place with two requests. The image list first replaces every post, and
 * then the comment map is applied to whatever posts the list holds at that point. If the image
 * request fails, the old posts stay and still receive fresh comments. If only the comment request
 * fails, the new posts keep empty comment lists. setLoading(true) and setLoading(false) bracket
 * the whole call, and a caught exception is logged and reported in one snackbar.
 */
suspend fun loadFeed(list: SnapshotStateList<Post>, snack: SnackbarHostState, setLoading: (Boolean) -> Unit) {
    setLoading(true)
    withContext(Dispatchers.IO) {
        try {
            // Load images list
            val response = ApiClient.apiService.listUploads()
            if (response.isSuccessful) {
                val imageUrls = response.body()?.urls.orEmpty()
                list.clear()
                // Ids are positions after filtering. For example, URLs "http-a", "ftp-b" and
                // "https-c" give Post(1, "http-a") and Post(2, "https-c").
                list.addAll(imageUrls.filter { it.startsWith("http") }.mapIndexed { index, url -> Post(index + 1, url) })
            } else {
                // showSnackbar suspends until the message is gone, so the comments request waits
                // for it.
                snack.showSnackbar("Error imágenes HTTP ${response.code()}")
            }

            // Load comments
            val commentsResponse = ApiClient.apiService.listComments()
            if (commentsResponse.isSuccessful) {
                val commentsMap = commentsResponse.body()?.comments.orEmpty()
                // Each post's comments are cleared before refilling, so a post missing from the
                // map ends up with none instead of keeping old ones.
                list.forEach { post ->
                    post.comments.clear()
                    commentsMap[post.imageUrl]?.let { comments ->
                        post.comments.addAll(comments)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PhotoFeed", "loadFeed", e)
            snack.showSnackbar("Fallo al cargar feed")
        }
    }
    // Reached after both requests or after a caught exception, so the loading flag is reset in
    // either case.
    setLoading(false)
}

/**
 * Sends the file as a multipart request with the parts image, user_id and username, then reports
 * the result on the main thread. onDone runs only for a successful HTTP response and only after
 * the success snackbar is dismissed, and uploadImage returns only once onDone has finished. A
 * non-2xx status shows its code, for example "Error al subir imagen HTTP 500". A thrown exception
 * is logged and shows a generic message.
 */
internal suspend fun uploadImage(imageFile: File, userId: Int, username: String, snackbarHostState: SnackbarHostState, onDone: suspend () -> Unit) {
    withContext(Dispatchers.IO) {
        try {
            // Both the camera and gallery paths send the file as image/jpeg. The file name part is
            // the temp file's name, which starts with camera_ or gallery_.
            val reqFile = imageFile.asRequestBody("image/jpeg".toMediaType())
            val body = MultipartBody.Part.createFormData("image", imageFile.name, reqFile)
            val response = ApiClient.apiService.uploadImage(
                body,
                MultipartBody.Part.createFormData("user_id", userId.toString()),
                MultipartBody.Part.createFormData("username", username)
            )
            withContext(Dispatchers.Main) {
                if (response.isSuccessful) {
                    snackbarHostState.showSnackbar("Imagen subida")
                    onDone()
                } else {
                    snackbarHostState.showSnackbar("Error al subir imagen HTTP ${response.code()}")
                }
            }
        } catch (e: Exception) {
            Log.e("PhotoFeed", "upload", e)
            withContext(Dispatchers.Main) {
                snackbarHostState.showSnackbar("Excepción al subir imagen")
            }
        }
    }
}

/** Shown in place of the cards while nobody has uploaded a picture. */
@Composable
fun EmptyFeedView() {
    Text(
        "Todavía no hay publicaciones",
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        textAlign = TextAlign.Center
    )
}

/** A new empty file in the cache and its FileProvider Uri, for the camera to write the photo to. */
fun createTempImageUri(context: Context): Pair<File, Uri> {
    val file = File.createTempFile("camera_", ".jpg", context.cacheDir)
    // The authority is the package name plus .fileprovider and must match the FileProvider
    // declared for the app. getUriForFile throws IllegalArgumentException if that provider's paths
    // do not cover the cache directory.
    return file to FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
