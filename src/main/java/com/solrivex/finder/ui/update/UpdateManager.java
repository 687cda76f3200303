/*
 * Keeps one shared UpdateManager, created through a holder class, which owns a cached thread pool
 * and can prepare a file path by creating its folders and an empty file.
 */
package com.solrivex.finder.ui.update;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateManager {
    private ExecutorService mExecutorService;

    private UpdateManager(){
        //单例模式
        mExecutorService = Executors.newCachedThreadPool();
    }

    public static UpdateManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder{
        /**
         * The JVM runs this initializer once, on the first call to getInstance, so the private
         * constructor runs a single time.
         */
        private static final  UpdateManager INSTANCE = new UpdateManager();
    }

    /**
     * The folder is the path up to and including its last slash; for example, "/x/y/a.apk" gives
     * "/x/y/". An existing file is left as it is, and a creation error is only printed.
     */
    private void checkLocalFilePath(final String filePath){
        //判断文件夹是否存在
        File dir = new File(filePath.substring(0, filePath.lastIndexOf("/") + 1));
        //判断文件是否存在
        File file = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public interface InstallPermissionListener{
        void permissionSuccess();
        void permissionFail();
    }
}
