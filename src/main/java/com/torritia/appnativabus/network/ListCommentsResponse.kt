/*
 * Reply to listComments, with comment strings grouped in lists under string keys.
 */
package com.torritia.appnativabus.network

data class ListCommentsResponse(
    val comments: Map<String, List<String>>
)
