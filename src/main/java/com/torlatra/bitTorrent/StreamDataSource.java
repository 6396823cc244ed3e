/*
 * Adapts an InputStream to BufferTransformer for Torrent.saveToCache. transform reads straight
 * into the caller's buffer and returns the count, and getOutput always returns null, which makes
 * the caller use its read loop.
 */
package com.torlatra.bitTorrent;

import com.torlatra.atorrent.utils.BufferTransformer;

import java.io.IOException;
import java.io.InputStream;

class StreamDataSource implements BufferTransformer
{
    InputStream stream;

    StreamDataSource(InputStream stream)
    {
        this.stream = stream;
    }

    public int transform(byte[] buffer)
    {
        int bytesRead = 0;
        try
        {
            // Returns whatever read yields, so -1 at end of stream ends the caller's loop.
            bytesRead = stream.read(buffer);
        } catch (IOException e)
        {
            e.printStackTrace();
            // report end of stream so that readers stop
            bytesRead = -1;
        }
        return bytesRead;
    }

    public byte[] getOutput()
    {
        return null;
    }
}
