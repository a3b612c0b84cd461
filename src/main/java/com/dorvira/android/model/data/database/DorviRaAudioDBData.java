/*
 * Base for stored data objects that own audio files: it downloads several URLs in parallel,
 * optionally decrypts them, and reports one combined percentage through an Observable.
 * downloadAndDecryptFiles first connects to every URL to sum their content lengths, then resets
 * the shared counters and submits one task per file to a static thread pool. Each task runs
 * downloadAndDecryptFile, which streams to a temporary file, copies it to the final path and
 * counts down mCompleted. The progress and completion counters are instance fields shared by every
 * task of one download, so one object runs one download at a time, and hasLocalFiles reports false
 * while one is in progress.
 */
package com.dorvira.android.model.data.database;

import com.dorvira.android.model.data.DorviRaDataBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

public abstract class DorviRaAudioDBData extends DorviRaUniqueDBData {

    @NotNull
    private static final ThreadFactory mDownloadThreadFactory = new ThreadFactory() {

        @Override
        @NotNull
        public Thread newThread(Runnable r) {

            return new Thread(r, "Download files");
        }
    };

    /**
     * Static cached pool shared by all instances: it starts a thread whenever none is idle, so
     * every file of every download runs at the same time.
     */
    private static final ExecutorService mDownloadExecutor = Executors.newCachedThreadPool(mDownloadThreadFactory);

    /**
     * Files still to finish in the current download; it is set to the file count before the tasks
     * start and each finished task lowers it by one, so zero means idle or done.
     */
    private int mCompleted = 0;

    /**
     * Sum of the reported content lengths of all files; it is the denominator of the percentage.
     */
    private long mTotalBytes;

    private long mCombinedBytes;

    /**
     * Last percentage sent, so each value is emitted once and the value never goes backwards.
     */
    private int mProgress;

    /**
     * Lock guarding the progress emission and the completion count, which several download threads
     * update.
     */
    @NotNull
    private final Object mSyncObject = new Object();

    protected DorviRaAudioDBData(long dorviRaId) {

        super(dorviRaId);
    }

    protected DorviRaAudioDBData(long dorviRaId, int dbId) {

        super(dorviRaId, dbId);
    }

    protected DorviRaAudioDBData(DorviRaDataBean dorviraDataBean) {

        super(dorviraDataBean);
    }

    protected DorviRaAudioDBData(DorviRaAudioDBData dorviraAudioDBData) {

        super(dorviraAudioDBData);
    }

    protected boolean fileExists(@NotNull String filePath) {

        File file = new File(filePath);

        return file.exists();
    }

    /**
     * Reports no local files unless a subclass overrides it.
     */
    public boolean hasLocalFiles() {

        return false;
    }

    protected boolean hasLocalFiles(List<String> localFilesPaths) {

        // Starts false while a download is running (mCompleted above zero), so partly written
        // files never count as present; an empty list gives true when idle.
        boolean localFileExists = mCompleted == 0;

        for (String filePath : localFilesPaths) {

            if (!fileExists(filePath)) {

                localFileExists = false;

                break;
            }
        }

        return localFileExists;
    }

    @NotNull
    protected Observable<Integer> downloadAndDecryptFiles(@NotNull final List<String> urlStrings, @NotNull final List<String> filenames) {

        return Observable.create(new Observable.OnSubscribeFunc<Integer>() {

            @Override
            public Subscription onSubscribe(@NotNull final Observer<? super Integer> observer) {

                if (urlStrings.size() != filenames.size()) {

                    observer.onError(new Exception("urls and filenames do not match"));

                } else {

                    // Emits 0 at once, so subscribers see progress before any connection is made.
                    observer.onNext(0);

                    final ArrayList<URL> urls = new ArrayList<>(urlStrings.size());
                    final ArrayList<URLConnection> connections = new ArrayList<>(urlStrings.size());

                    try {

                        long contentLength = 0;

                        // Get file size
                        for (String urlString : urlStrings) {

                            URL url = new URL(urlString);
                            URLConnection connection = url.openConnection();
                            // These connections are opened only to read the length; each task
                            // below opens a fresh stream from the URL.
                            connection.connect();

                            contentLength += connection.getContentLength();
                            connections.add(connection);
                            urls.add(url);
                        }

                        // The counters are reset only after every connection succeeds, so a bad
                        // URL fails the whole call before any task starts.
                        mTotalBytes = contentLength;
                        mCombinedBytes = 0;
                        mProgress = 0;
                        mCompleted = urlStrings.size();

                        for (int i = 0; i < connections.size(); i++) {

                            final int finalI = i;

                            mDownloadExecutor.execute(new Runnable() {

                                @Override
                                public void run() {

                                    String urlString = urlStrings.get(finalI);
                                    // Decrypts only when the text after the last dot is exactly
                                    // "enc": ".../a.mp3.enc" is decrypted, while ".../a.mp3" is
                                    // copied as is. A URL without a dot compares the whole string.
                                    boolean decode = (urlString.substring(urlString.lastIndexOf(".") + 1, urlString.length())).compareTo("enc") == 0;

                                    downloadAndDecryptFile(observer, urls.get(finalI), filenames.get(finalI), decode);
                                }
                            });
                        }

                    } catch (MalformedURLException e) {

                        e.printStackTrace();
                        observer.onError(e);

                    } catch (IOException e) {

                        e.printStackTrace();
                        observer.onError(e);
                    }
                }

                // The downloads are not tied to the subscription, so tasks already submitted keep
                // running after unsubscribe.
                return Subscriptions.empty();
            }
        });
    }

    private void downloadAndDecryptFile(@NotNull Observer<? super Integer> observer, @NotNull URL url, @NotNull String filename, boolean decode) {

        InputStream input = null;
        OutputStream output = null;

        try {

            // The filename must contain a slash; its directory part is created first so the
            // temporary and final files can be written.
            String dirName = filename.substring(0, filename.lastIndexOf("/"));
            File myFile = new File(dirName);

            if (!myFile.exists()) {

                myFile.mkdirs();
            }

            input = new BufferedInputStream(url.openStream());
            // Data goes to filename.temp first, and the final path is written only after the whole
            // stream has been read.
            File outputFile = new File(filename + ".temp");
            output = new FileOutputStream(outputFile);

            if (decode) {

                String encKey = "3g5uKVcXrrqx9ze5B9NvLTIYCuMj0RJubObyzLq3pITmhiI/1N1ajP97Tj11a8F7shY3Xt1fBeF9iKJh7jwPo/CMRjQW4I84EQH5OxJ5+g+EgQMX+yNir4/6pFrs4afjrFmA6D5XD5GA6DnV5Pu+kVBLsJUZk/ACF+RXnk35Nh8=";

                // Both the cipher and the key factory come from the "BC" provider; if it is
                // missing, NoSuchProviderException is reported through onError.
                Cipher cf = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

                // Salt
                byte[] salt = new byte[8];
                // The second read overwrites the first, so only the later eight bytes become the
                // salt, and the stream is left at the start of the ciphertext.
                input.read(salt);  // First 8 bytes
                input.read(salt);  // Second 8 bytes

                SecretKeyFactory fact = SecretKeyFactory.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL", "BC");
                // The password, the salt and 100 iterations derive the secret; init receives no
                // separate IV.
                PBEKeySpec keySpec = new PBEKeySpec(encKey.toCharArray(), salt, 100/*Iterations*/);
                SecretKey secret = fact.generateSecret(keySpec);

                cf.init(Cipher.DECRYPT_MODE, secret);

                // From here on, reads return decrypted bytes, so the progress below counts
                // plaintext against the encrypted lengths.
                input = new CipherInputStream(input, cf);
            }

            byte data[] = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {

                mCombinedBytes += count;

                if (mTotalBytes != 0) {

                    synchronized (mSyncObject) {

                        // Percentage across all files combined: for example, 500 of 2000 total
                        // bytes gives 25. The check above avoids dividing by zero when no length
                        // was reported.
                        final int currentProgress = (int) ((mCombinedBytes * 100) / mTotalBytes);

                        // Only increases are sent, so with several threads writing, the value
                        // still only rises and repeats are dropped.
                        if (currentProgress > mProgress) {

                            mProgress = currentProgress;

                            observer.onNext(mProgress);
                        }
                    }
                }

                output.write(data, 0, count);
            }

            output.flush();

            // A failure while closing is only logged; the copy still goes on
            try {

                output.close();
                input.close();
                // Clearing the references keeps the finally block from closing the streams a
                // second time.
                output = null;
                input = null;

            } catch (IOException e) {

                e.printStackTrace();
            }

            File file = new File(filename);

            FileChannel src = new FileInputStream(outputFile).getChannel();
            FileChannel dest = new FileOutputStream(file).getChannel();
            // Copies the whole temporary file into the final file, after which the temporary one
            // is deleted.
            dest.transferFrom(src, 0, src.size());

            outputFile.delete();

            // Update completed value
            synchronized (mSyncObject) {

                // Whichever task brings the count to zero completes the Observable, whatever order
                // the files finish in.
                mCompleted--;

                if (mCompleted == 0) {

                    observer.onCompleted();
                }
            }

        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException | NoSuchProviderException e) {

            e.printStackTrace();
            // An error in one file is reported while the other tasks keep running; mCompleted is
            // not lowered for the failed file, so onCompleted never follows.
            observer.onError(e);

        } finally {

            try {

                if (output != null) {

                    output.close();
                }

                if (input != null) {

                    input.close();
                }

            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    public abstract Observable<Integer> fetchFiles();
}
