/*
 * Serves media bytes straight from one local file through a read-only RandomAccessFile opened in
 * the constructor. If opening fails, the state becomes STATE_ERROR and both readAt and getSize
 * return -1.
 */
package net.brarerio.ghostworld.player.data;

import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

@RequiresApi(Build.VERSION_CODES.M)
public class FileDataSource extends DataSource {

    private RandomAccessFile mRaf;

    public FileDataSource(File file) {
        try {
            mRaf = new RandomAccessFile(file, "r");
        } catch (IOException e) {
            mState = STATE_ERROR;
        }
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (mRaf == null) {
            return -1;
        }
        // Seeks only when the requested position differs from the file pointer, so sequential
        // reads skip the seek.
        if (position != mRaf.getFilePointer()) {
            mRaf.seek(position);
        }
        int read = mRaf.read(buffer, offset, size);
        // -1 marks the end of data. A later read that returns bytes moves the state from STATE_END
        // back to STATE_READY.
        if (read == -1) {
            mState = STATE_END;
        } else {
            if (mState == STATE_END) {
                mState = STATE_READY;
            }
        }
        return read;
    }

    @Override
    public long getSize() throws IOException {
        return (mRaf == null) ? -1 : mRaf.length();
    }

    @Override
    public void close() throws IOException {
        if (mRaf != null) {
            mRaf.close();
        }
    }
}
