/*
 * Collects file-system helpers: free and total space of a path, an "available/total" MB summary,
 * and the choice and creation of a writable cache directory. It also covers whole-file reads and
 * writes, existence checks, a PATH lookup and a recursive delete. getDiskCacheDir tries each
 * candidate through getSubDirectory and ensureDirectory, which create the folder, and
 * isWritableDirectory, which vets it. Text reads go readFileAsString, readTextFile,
 * readFileToString, readBytes, decoding the whole byte array at once.
 */
package mobi.oneway.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class FileUtils {
    private static long bytesToKb(final long bytes) {
        // Rounds to the nearest KB: 1536 bytes is 1.5 KB and becomes 2, while 511 bytes becomes 0.
        return Math.round((double) bytes / 1024.0);
    }

    /**
     * 获取文件夹可用空间
     */
    public static long getFreeSpaceKb(final File path) {
        long free = 0L;
        // Gives -1 for a null or missing path; if getFreeSpace throws, the result stays 0.
        if (notExists(path)) {
            free = -1;
        } else {
            try {
                free = bytesToKb(path.getFreeSpace());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return free;
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Prefer a usable external cache dir, otherwise fall back to the
        // internal cache dir
        if(context == null) return null;
        try{
            // Any Throwable here, such as a SecurityException, only moves on to the internal
            // cache; null comes back when neither directory is usable.
            File result = getExternalCacheDirIfAvailable(context,uniqueName);
            if(result != null)  return result;
        }catch(Throwable e){
        }

        try{
            return getCacheDirFallback(context,uniqueName);
        }catch(Throwable e){
            return null;
        }
    }


    public static String getExternalStorageInfo() {
        // Gives "0/0" when external storage is not mounted; otherwise gives available and total
        // megabytes joined by "/".
        return !isExternalStorageMounted()?"0/0":getStorageInfo(Environment.getExternalStorageDirectory());
    }


    public static String readFileToString(final String filePath, final String charsetEncoding) throws IOException {
        byte[] bytes = readBytes(new File(filePath));
        // A null charset decodes with the platform default.
        return charsetEncoding == null ? new String(bytes) : new String(bytes, charsetEncoding);
    }

    public static boolean writeStringToFile(final File file, final String content) throws IOException {
        // Encodes with the platform default charset.
        return writeBytesToFile(file, content.getBytes());
    }

    public static boolean writeBytesToFile(final File file, final byte[] buffer) throws IOException {
        // Returns false only for a null file or buffer. A failed open or write throws IOException
        // after the stream is closed, so true means the bytes were written and flushed.
        boolean rst = false;
        if (file != null && buffer != null) {
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(buffer);
                bos.flush();
            } finally {
                CloseUtils.closeQuietly(bos);
            }

            rst = true;
        }
        return rst;
    }


    public static boolean existsAt(final String path) {
        return fileExists(new File(path));
    }

    public static boolean writeObjectToFile(String fileAbsPath, Object obj) throws IOException {
        // A null object writes nothing and returns false; otherwise its toString text replaces the
        // file's content.
        return obj!=null && writeStringToFile(new File(fileAbsPath), obj.toString());
    }

    private static long bytesToMb(final long bytes) {
        return Math.round((double) bytes / 1024.0 / 1024.0);
    }


    /**
     * 获取文件夹总共空间
     */
    public static long getTotalSpaceKb(final File path) {
        long total = 0L;
        if (notExists(path)) {
            total = -1L;
        } else {
            try {
                total = bytesToKb(path.getTotalSpace());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return total;
    }



    private static File getExternalCacheDirIfAvailable(Context context, String uniqueName){
        File file = null;
        if (isExternalStorageMounted() &&
                ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || PermissionChecker.canWriteExternalStorage(context))) {
            file = context.getExternalCacheDir();
            file = getSubDirectory(file, uniqueName);
        }

        if(file == null || !isWritableDirectory(file))
            return null;
        return file;
    }

    public static File getSubDirectory(File dir,final String path){
        if(dir == null) return null;
        return ensureDirectory(dir.getAbsolutePath(),path);
    }

    public static File ensureDirectory(final String dirPath, final String name) {
        File file = null;
        if (dirPath != null) {
            // An empty or null name uses dirPath itself. An existing directory is kept and a
            // missing one is made with mkdirs, parents included; a path that is a plain file or
            // cannot be created yields null.
            file = (TextUtils.isEmpty(name)) ? new File(dirPath) : new File(dirPath,
                    name);
            if ((file.exists() && file.isDirectory()) || file.mkdirs()) {
            } else {
                file = null;
            }
        }
        return file;
    }

    public static String getRootSpaceInfo() {
        return getStorageInfo(Environment.getRootDirectory());
    }


    public static String readFileAsString(final String filePath) throws IOException {
        return readTextFile(new File(filePath));
    }

    private static File getCacheDirFallback(Context context, String uniqueName){
        File file = null;
        if(context != null){
            file = getSubDirectory(context.getCacheDir(),uniqueName);

            if(file == null || !isWritableDirectory(file))
                return null;
        }
        return file;
    }

    public static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * 检查给定的文件是否是文件夹
     */
    public static boolean isExistingDirectory(final File file) {
        return fileExists(file) && file.isDirectory();
    }


    public static boolean deleteRecursivelyAt(final String path) {
        return deleteRecursively(new File(path));
    }


    public static boolean fileExists(final File file) {
        return file != null && file.exists();
    }

    public static boolean isCommandInPath(String cmdName) {
        // Splits PATH on ':' and matches file names exactly in each listable directory; missing or
        // unlistable entries are skipped, not treated as errors.
        String[] pathStrs = System.getenv("PATH").split(":");
        for (String item : pathStrs) {
            File dir = new File(item);
            if (!isExistingDirectory(dir))
                continue;

            File[] files = dir.listFiles();
            if (files == null)
                continue;

            for (File file : files) {
                if (file.getName().equals(cmdName))
                    return true;
            }
        }
        return false;
    }

    public static boolean notExists(final File file) {
        return !fileExists(file);
    }

    public static byte[] readBytes(final File file) throws IOException {
        byte[] rstBuff = null;
        // A null file gives null, not an exception.
        if (file != null) {
            BufferedInputStream bis = null;
            ByteArrayOutputStream aos = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                // available() only sets the starting capacity of the output buffer, which
                // ByteArrayOutputStream grows as needed.
                aos = new ByteArrayOutputStream(bis.available());
                StreamUtils.copy(bis, aos);
                rstBuff = aos.toByteArray();
            } finally {
                CloseUtils.closeQuietly(bis, aos);
            }
        }
        return rstBuff;
    }

    public static String readTextFile(final File file) throws IOException {
        return readFileToString(file.getAbsolutePath(), null);
    }


    /**
     * 递归删除文件夹
     */
    public static boolean deleteRecursively(final File f) {
        boolean flag = false;
        // A path that does not exist counts as deleted and returns true.
        if (!f.exists()) {
            flag = true;
        } else {
            if (f.isFile()) {
                try {
                    flag = f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Stack<File> stack = new Stack<File>();
                stack.push(f);
                // A directory met again after its children were handled is removed even if one of
                // them could not be deleted.
                Set<File> listed = new HashSet<File>();
                boolean hasAllDeleted = true;
                // Depth-first walk over an explicit stack: a directory's files are deleted at once
                // and its subdirectories pushed above it, so the parent is revisited later.
                // Example: A holds file f and empty subdirectory B. A is listed, f deleted and B
                // pushed; B lists empty and is deleted; A now lists empty and is deleted, so the
                // result is true.
                while (!stack.isEmpty()) {
                    File fileOrPathToDel = stack.peek();
                    File[] pathFiles = fileOrPathToDel.listFiles();
                    // A directory is popped and deleted when it lists nothing, cannot be listed,
                    // or was already expanded once. The listed set keeps a directory whose
                    // children survived from being expanded forever.
                    if (pathFiles == null || pathFiles.length == 0 || !listed.add(fileOrPathToDel)) {
                        // delete is the left operand, so it always runs, and the && keeps
                        // hasAllDeleted false once any delete has failed.
                        hasAllDeleted = stack.pop().delete() && hasAllDeleted;
                    } else {
                        for (File fileOrPath : pathFiles) {
                            if (fileOrPath.isFile()) {
                                hasAllDeleted = fileOrPath.delete() && hasAllDeleted;
                            } else {
                                stack.push(fileOrPath);
                            }
                        }
                    }
                }
                flag = hasAllDeleted;
            }
        }
        return flag;
    }

    /**
     * 检查给定的文件是否是可写权限的文件夹
     */
    public static boolean isWritableDirectory(final File directory) {
        // canExecute is required too, since a directory without execute permission cannot be
        // traversed to reach its entries.
        return directory != null && directory.isDirectory() && directory.canRead() && directory.canWrite() && directory.canExecute();
    }

    /**
     * 获取路径空间状态描述
     */
    private static String getStorageInfo(final File pathItem) {
        StatFs storageStatsObject = new StatFs(pathItem.getPath());

        final long blockSize = storageStatsObject.getBlockSize();
        final long totalBlocks = storageStatsObject.getBlockCount();
        final long availBlocks = storageStatsObject.getAvailableBlocks();
        // Sizes are computed as long values: blockSize 4096 with 262144 available blocks gives
        // 1073741824 bytes, shown as 1024 MB.
        return StringUtils2.concat(bytesToMb(blockSize * availBlocks), "/", bytesToMb(blockSize * totalBlocks));
    }
}
