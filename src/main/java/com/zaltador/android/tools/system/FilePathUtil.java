/*
 * Builds absolute paths under the app's internal files folder, its internal cache folder or
 * external storage, picked by one of six integer type codes, and can create the target as a
 * directory. getFullPath holds all of that logic and getFilePath is its non-directory form. The
 * two composiPath overloads only join strings and never touch the disk. dumpPaths walks the
 * internal files or cache folder recursively and logs each entry. Every getFullPath call reads the
 * external storage state first, so the external types give an empty string when no card is
 * mounted.
 */
package com.zaltador.android.tools.system;

import android.os.Environment;

import com.zaltador.android.CokeApplication;
import com.zaltador.android.tools.Loger;

import java.io.File;

public class FilePathUtil
{
    /**
     * Prefix for composiPath(String), which adds no separator between it and the file name.
     */
    private final static String SdcardDir = SystemUtil.getAppName();
    
    // 定义各种类型的文件目录类型
    public final static int rootPathType = 8577914;
    /**
     * These codes are only compared in switch statements, so callers must pass one of these
     * constants; any other value makes getFullPath return an empty string.
     */
    public final static int cachePathType = 8577915;
    public final static int sdcardCacheType = 8577916;
    public final static int sdcardDirType = 8577917;
    public final static int dataCachePathType = 8577918;
    public final static int nocleardataCachePathType = 8577919;
    
    public final static String PHOTO_DOWNLOAD_PATH = "Anqu/image/download/";
    public final static String imageCachedFileExt = ".cache";
    public final static String imageCacheFolderName = "imagecache";
    public final static String downloadImageFolderName = "downloadimage";
    public final static String noClearDataCacheFolderName = "nocleardatacache";
    
    /**
     * Same as getFullPath with isDir false. For the dataCache and nocleardatacache types their
     * parent folders are still created, but the name itself is never made into a directory.
     */
    public static String getFilePath(String fileName, int pathType)
    {
        return getFullPath(fileName, pathType, false);
    }
    
    /**
     * Returns fileName placed under the root chosen by pathType. The result is an empty string
     * when pathType is unknown, when an external type is asked for without mounted storage, or
     * when an exception occurs before the path is built. With isDir true the whole path is created
     * with mkdirs. Example: ("log", dataCachePathType, false) gives <cacheDir>/dataCache/log and
     * makes sure <cacheDir>/dataCache exists.
     */
    public static String getFullPath(String fileName, int pathType, boolean isDir)
    {
        String fullPath = "";
        String rootPath = "";
        
        // Read once before the switch and outside the try block, so a failure here reaches the
        // caller instead of being logged.
        boolean isMounted = Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED);
        try
        {
            File file;
            File parentFile;
            
            switch (pathType)
            {
                case rootPathType: // 获取内存应用文件路径
                    rootPath = CokeApplication.getApplication().getFilesDir()
                            .getAbsolutePath();
                	fullPath = rootPath + "/" + fileName;
                    if (isDir)
                    {
                        file = new File(fullPath);
                        if (!file.exists())
                            file.mkdirs();
                    }
                    break;
                    
                case cachePathType:// 获取内存应用缓存文件路径
                    rootPath = CokeApplication.getApplication().getCacheDir()
                            .getAbsolutePath();
                    fullPath = rootPath + "/" + fileName;
                    if (isDir)
                    {
                        file = new File(fullPath);
                        if (!file.exists())
                            file.mkdirs();
                    }
                    break;
                    
                case sdcardCacheType:// SD卡应用缓存文件路径
                    rootPath = CokeApplication.getApplication()
                            .getExternalCacheDir().getAbsolutePath();
                    // The external cache root is fetched before the mount check, but the path is
                    // only built while storage is mounted; otherwise fullPath stays empty.
                    if (isMounted) // 存在SD卡才返回路径
                    {
                    	fullPath = rootPath + "/" + fileName;
                        if (isDir)
                        {
                            file = new File(fullPath);
                            if (!file.exists())
                                file.mkdirs();
                        }
                    }
                    break;
                    
                case sdcardDirType:// 获取SD卡路径
                    rootPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath();
                    if (isMounted) // 存在SD卡才返回路径
                    {
                        fullPath = rootPath + "/" + fileName;
                        if (isDir)
                        {
                            file = new File(fullPath);
                            if (!file.exists())
                                file.mkdirs();
                        }
                    }
                    break;
                    
                case dataCachePathType: // 获取/data/data/packagename/cache/dataCache/下的缓存文件路径
                    rootPath = CokeApplication.getApplication().getCacheDir()
                            .getAbsolutePath();
                    fullPath = rootPath + "/dataCache/" + fileName;
                    
                    // The dataCache parent is created even when isDir is false, so a caller can
                    // write a file straight to the returned path.
                    parentFile = new File(rootPath + "/dataCache/" );
                    if (!parentFile.exists())
                        parentFile.mkdirs();
                    if (isDir)
                    {
                        file = new File(fullPath);
                        if (!file.exists())
                            file.mkdirs();
                    }
                    break;
                    
                case nocleardataCachePathType: // 获取/data/data/packagename/cache/nocleardatacache/下的缓存文件路径
                    rootPath = CokeApplication.getApplication().getCacheDir()
                            .getAbsolutePath();
                    fullPath = rootPath + File.separator + noClearDataCacheFolderName
                            + File.separator + fileName;
                    
                    // Creates nocleardatacache/imagecache rather than only the folder holding
                    // fileName, which also makes sure nocleardatacache exists for the returned
                    // path.
                    parentFile = new File(rootPath + File.separator + noClearDataCacheFolderName + File.separator + imageCacheFolderName  + File.separator);
                    if (!parentFile.exists())
                        parentFile.mkdirs();
                    if (isDir)
                    {
                        file = new File(fullPath);
                        if (!file.exists())
                            file.mkdirs();
                    }
                    break;
            }
            return fullPath;
        }
        catch (Exception e)
        {
            // Logs and falls through. fullPath keeps whatever was set before the failure, so a
            // path can still be returned even if creating its directory threw.
            Loger.e("FilePathUtil.getFullPath() error", e.toString());
        }
        return fullPath;
    }
    
    public static String getRootPath()
    {
        return CokeApplication.getApplication().getFilesDir().getAbsolutePath();
    }
    
    public static String getCachePath()
    {
        return CokeApplication.getApplication().getCacheDir()
                .getAbsolutePath();
    }
    
    /**
     * 说明：生成一个路径 格式：应用名 + 相对路径
     */
    public static String composiPath(String fileName)
    {
        // Strips one leading slash and prepends SdcardDir, so "/img/a.png" becomes SdcardDir +
        // "img/a.png". A null fileName throws.
        if (fileName.startsWith("/"))
            fileName = fileName.substring(1);
        return SdcardDir + fileName;
    }
    
    /**
     * 合成路径
     */
    public static String composiPath(String path, String comment)
    {
        // Joins the two parts with one slash. Both ("/x", "/y") and ("/x/", "y") give "/x/y". Only
        // the first leading slash of comment is removed, so "//y" still keeps one.
        if (comment.startsWith("/"))
            comment = comment.substring(1);
        
        String fullPath;
        if (!path.endsWith("/"))
            fullPath = path + "/" + comment;
        else
            fullPath = path + comment;
        
        return fullPath;
    }
    
    /** debug file */
    public static void dumpPaths(int pathType)
    {
        File file;
        // Only the internal files and cache roots are handled; other type codes log nothing.
        switch (pathType)
        {
            case rootPathType: // 获取内存应用文件路径
                file = CokeApplication.getApplication().getFilesDir();
                dumpPaths(file);
                break;
                
            case cachePathType:// 获取内存应用缓存文件路径
                file = CokeApplication.getApplication().getCacheDir();
                dumpPaths(file);
                break;
        }
    }
    
    /**
     * Logs entries depth-first, printing 1 for folders and 0 for files, then descends into each
     * folder's children.
     */
    private static void dumpPaths(File file)
    {
        if (file != null)
        {
            Loger.d(String.format("folder:%d, path:%s", file.isDirectory() ? 1 : 0,
                    file.getAbsolutePath()));
            if (file.isDirectory())
            {
                File[] list = file.listFiles();
                for (File f : list)
                    dumpPaths(f);
            }
        }
    }
    
}
