/*
 * Turns an Android Uri into a file-system path string and falls back to an empty string when no
 * path can be found. getPath uses the document-aware resolver on KitKat and later, and a plain
 * "_data" query on older releases. getDocumentPath sorts the Uri by scheme and authority: media
 * documents are looked up by id in the matching MediaStore table, download documents in the public
 * downloads table, primary external-storage documents are joined onto the storage root, file Uris
 * give their own path, and other content Uris are queried directly. Each database lookup goes
 * through queryDataPath.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

public class FilePathUtils {

    /**
     * Reads only the first row's "_data" column; returns "" when the query gives a null cursor, no
     * rows or no such column. The cursor is closed before returning.
     */
    private static String queryDataPath(ContentResolver cr, Uri uri, String selection, String[] selectionArgs) {
        String data = "";

        // 查询数据库获取文件路径：_data对应存储的路径，一般是file类型。
        Cursor cursor = cr.query(uri, null, selection, selectionArgs, null);
        // media下的uri不管属于哪种类型，都可以通过_data获取到path字段。
        if (cursor != null && cursor.moveToFirst()) {
            if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                // 图像uri的路径保存在MediaStore.Images.ImageColumns.DATA字段。
            } else if (uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
                // 音频uri的路径保存在MediaStore.Audio.AudioColumns.DATA字段。
            } else if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                // 视频uri的路径保存在MediaStore.Video.VideoColumns.DATA字段。
            }

            // 统一使用“_data”作为关键字。
            int column = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            if (column >= 0)
                data = cursor.getString(column);
        }
        if (cursor != null)
            cursor.close();
        return data;
    }

    /**
     * On API 19 and above only getDocumentPath is used, so a plain content Uri still reaches
     * queryDataPath through that method's last branch; below 19 the Uri is queried as it is.
     */
    public static String getPath(Context context, Uri uri) {
        if(isKitKatOrLater()) {
            return getDocumentPath(context, uri);
        } else {
            return queryDataPath(context.getContentResolver(), uri, null, null);
        }
    }

    // 获取文件名
    public static String getFileName(String pathOrUrl){
        // A null argument becomes "", and a name with no slash is returned unchanged; for example
        // "/sdcard/Download/a.txt" gives "a.txt", and "dir/" gives "".
        String fileName = (pathOrUrl==null? "" : pathOrUrl);
        if (fileName.contains("/")){
            fileName = fileName.substring(fileName.lastIndexOf("/")+1);
        }
        return fileName;
    }

    private static boolean isKitKatOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // uri是否是content:开头的
    private static boolean isContentUri(Uri uri){
        boolean ret = false;
        if(uri!=null){
            String uriSchema = uri.getScheme();
            if("content".equalsIgnoreCase(uriSchema)) ret = true;
        }
        return ret;
    }

    // 通过document获取path
    private static String getDocumentPath(Context context, Uri uri){
        // Starts from "" so that a Uri matching no branch, or a media or storage id not of the
        // form "type:id", yields an empty path.
        String ret = "";
        if(context!=null && uri!=null){
            if(isDocumentUri(context, uri)){
                String docId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();
                if(isMediaDocument(authority)){
                    // 如果Uri的Authority是media格式的话，docId需要先parse一下，然后第二项才是id
                    String[] docIdArr = docId.split(":");
                    // A media document id looks like "image:42": the prefix picks the MediaStore
                    // table and the number is matched against _id. An unknown prefix keeps the
                    // images table set just below.
                    if(docIdArr.length==2){
                        String docType = docIdArr[0];
                        String id = docIdArr[1];
                        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        if("image".equals(docType)){
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }else if("video".equals(docType)){
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        }else if("audio".equals(docType)){
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        String selection = "_id = ?";
                        ret = queryDataPath(context.getContentResolver(), contentUri, selection, new String[]{id});
                    }
                }else if(isDownloadsDocument(authority)){
                    // 如果是downloads类型的Uri，直接解析downloads的后半段
                    // 需要使用content://downloads/public_downloads这个完整path
                    String path = DocumentsContract.getDocumentId(uri);
                    if (!TextUtils.isEmpty(path)) {
                        // A "raw:" id already carries a path, so only the prefix is removed:
                        // "raw:/storage/emulated/0/Download/a.pdf" gives
                        // "/storage/emulated/0/Download/a.pdf".
                        if (path.startsWith("raw:")) {
                            return path.replaceFirst("raw:", "");
                        }
                        // Only a numeric id is a row of public_downloads. Other ids, such as
                        // "msf:12" on newer releases, are left unresolved.
                        if (!TextUtils.isDigitsOnly(path)) {
                            return "";
                        }
                        uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                        ret = queryDataPath(context.getContentResolver(), uri, null, null);
                    } else {
                        return "";
                    }
                }else if(isExternalStorageDocument(authority)){
                    // 外部存储Uri，直接拼接返回
                    String[] docIdArr = docId.split(":");
                    // Only ids on the "primary" volume are resolved, e.g. "primary:Music/x.mp3"
                    // becomes the external storage root plus "/Music/x.mp3"; ids on other volumes
                    // fall through and leave "".
                    if(docIdArr.length == 2){
                        String type = docIdArr[0];
                        String realDocId = docIdArr[1];
                        if("primary".equalsIgnoreCase(type)){
                            return Environment.getExternalStorageDirectory()+"/"+realDocId;
                        }
                    }

                }
            }else if(isFileUri(uri)){
                // file:///开头的uri，这种path可以直接获取
                ret = uri.getPath();
            }else if(isContentUri(uri)){
                // content://开头的uri
                String uriAuthority = uri.getAuthority();
                // For this authority the last path segment is returned as the path, without any
                // database query.
                if(isGooglePhotosUri(uriAuthority)){
                    ret = uri.getLastPathSegment();
                }else {
                    ret = queryDataPath(context.getContentResolver(), uri, null, null);
                }
            }
        }
        return ret;
    }

    // file:///开头的uri
    private static boolean isFileUri(Uri uri){
        boolean ret = false;
        if(uri!=null){
            String uriSchema = uri.getScheme();
            if("file".equalsIgnoreCase(uriSchema))
                ret = true;
        }
        return ret;
    }

    // 外部存储document，文件路径需要自己拼接
    private static boolean isExternalStorageDocument(String uriAuthority){
        boolean ret = false;
        // The constant is the receiver of equals, so a null authority simply gives false here and
        // in the other authority checks.
        if("com.android.externalstorage.documents".equals(uriAuthority)) ret = true;
        return ret;
    }

    // document类型的uri
    private static boolean isDocumentUri(Context ctx, Uri uri){
        boolean ret = false;
        if(ctx!=null && uri!=null) {
            ret = DocumentsContract.isDocumentUri(ctx, uri);
        }
        return ret;
    }

    // downloads的uri
    private static boolean isDownloadsDocument(String uriAuthority){
        boolean ret = false;
        if("com.android.providers.downloads.documents".equals(uriAuthority)) ret = true;
        return ret;
    }

    // media类型的uri
    private static boolean isMediaDocument(String uriAuthority){
        boolean ret = false;
        if("com.android.providers.media.documents".equals(uriAuthority)) ret = true;
        return ret;
    }

    // 谷歌相册类型的uri
    private static boolean isGooglePhotosUri(String uriAuthority){
        boolean ret = false;
        if("com.google.android.apps.photos.content".equals(uriAuthority)) ret = true;
        return ret;
    }
}
