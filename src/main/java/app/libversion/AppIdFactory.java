package app.libversion;

import android.content.Context;

import b.b.b.k.e0;
import b.b.b.k.o;
import b.b.b.k.p;

/** Factory to supply {@link WarningDialog}. */
public final class AppIdFactory implements p {

    public final String appId;

    public final Converter converter;

    public AppIdFactory(String appId, Converter converter) {
        this.appId = appId;
        this.converter = converter;
    }

    @Override
    public final Object a(o container) {
        // The container must be an e0 holding a Context; the converter's result becomes the second
        // WarningDialog argument.
        return new WarningDialog(
                appId,
               converter.convert((Context) ((e0) container).a(Context.class)));
    }
}
