package com.torritia.appnativabus

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import coil.compose.AsyncImage

class PhotoFeedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks for CAMERA on every creation, including recreation after rotation. If the
        // permission is already granted, the result comes back without a dialog. 1001 tags that
        // result.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            1001
        )
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val context = LocalContext.current
                    // Held with remember, so edits live only as long as this composition. The
                    // three posts are the starting content.
                    var posts by remember {
                        mutableStateOf(
                            listOf(
                                Post(1, "https://upload.wikimedia.org/wikipedia/commons/4/4d/Cat_November_2010-1a.jpg"),
                                Post(2, "https://upload.wikimedia.org/wikipedia/commons/3/3d/Golden_Retriever_medium-to-light-colored.jpg"),
                                Post(3, "https://upload.wikimedia.org/wikipedia/commons/5/5c/Sunflower_sky_backdrop.jpg")
                            )
                        )
                    }

                    Scaffold { paddingValues ->
                        Column(
                            modifier = Modifier
                                .padding(paddingValues)
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {

                            // Botón de cámara
                            Button(onClick = {
                                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                try {
                                    // Launched with startActivity, so no photo is returned to this
                                    // screen or added to posts.
                                    context.startActivity(cameraIntent)
                                } catch (e: SecurityException) {
                                    Log.e("Camera", "Permiso de cámara denegado: ${e.message}")
                                }
                            }) {
                                Text("Abrir cámara")
                            }

                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                // Each post becomes a card holding a square image, a like icon,
                                // its comments and a comment field.
                                items(posts) { post ->
                                    Card(
                                        modifier = Modifier
                                            .fillMaxWidth(),
                                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                                    ) {
                                        Column(modifier = Modifier.padding(8.dp)) {
                                            // The image is cropped to a square with 12dp rounded
                                            // corners. A null description marks it as decorative.
                                            AsyncImage(
                                                model = post.imageUrl,
                                                contentDescription = null,
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .aspectRatio(1f)
                                                    .clip(RoundedCornerShape(12.dp))
                                            )

                                            Row(
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // The heart is static: it has no click handler or
                                                // count.
                                                Icon(
                                                    imageVector = Icons.Default.Favorite,
                                                    contentDescription = null,
                                                    tint = Color.Red
                                                )
                                            }

                                            Column(modifier = Modifier.padding(8.dp)) {
                                                // Reading the snapshot list here makes this block
                                                // redraw whenever a comment is added.
                                                post.comments.forEach { comment ->
                                                    Text(comment)
                                                }
                                                // The draft is keyed by post.id, so it resets when
                                                // this slot shows a different post.
                                                var newComment by remember(post.id) { mutableStateOf("") }
                                                Row(
                                                    modifier = Modifier.fillMaxWidth(),
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    OutlinedTextField(
                                                        value = newComment,
                                                        onValueChange = { newComment = it },
                                                        modifier = Modifier.weight(1f),
                                                        placeholder = { Text("Añade un comentario") }
                                                    )
                                                    Spacer(modifier = Modifier.width(8.dp))
                                                    Button(
                                                        onClick = {
                                                            val updatedPost = post.copy()
                                                            if (newComment.isNotBlank()) {
                                                                updatedPost.comments.add(newComment)
                                                                newComment = ""
                                                                // The mapped list equals the old one because the
                                                                // list instance is shared, so this write alone does
                                                                // not notify. The redraw comes from the comments
                                                                // list.
                                                                posts = posts.map { if (it.id == post.id) updatedPost else it }
                                                            }
                                                        },
                                                        enabled = newComment.isNotBlank()
                                                    ) { Text("Enviar") }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
