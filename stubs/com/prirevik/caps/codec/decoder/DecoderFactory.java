package com.prirevik.caps.codec.decoder;

import com.prirevik.base.Iterator;
import com.prirevik.stream.Stream;
import java.util.ArrayList;
import java.util.List;

/** REPLACEMENT (see README): a decoder from the first registered provider that takes the bytes. */
public class DecoderFactory {
    private final List<DecoderProvider> mProviders = new ArrayList<DecoderProvider>();

    public void registerProvider(DecoderProvider provider) {
        mProviders.add(provider);
    }

    public Iterator createDecoder(final Stream stream) {
        return new Iterator(() -> {
            byte[] bytes = stream.readAll();
            for (DecoderProvider provider : mProviders) {
                if (provider.accepts(bytes)) return provider.create(stream);
            }
            throw new IllegalArgumentException("no decoder for this data");
        });
    }
}
