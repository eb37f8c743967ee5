/*
 * Gson fills this from an upload reply; absent keys keep the empty-string defaults.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class FileUploadResponse (
    @SerializedName("URL")var url:String ="",
    @SerializedName("ImageName")var imageName:String? = "",
    @SerializedName("FolderPath")var folderPath:String? = ""
)
