package app.libversion;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Factory to supply {@link LibraryVersion}. */
public final class AppIdFactory implements ComponentFactory {

    public final String appId;

    public final Converter converter;

    public AppIdFactory(String appId, Converter converter) {
        this.appId = appId;
        this.converter = converter;
    }

    @Override
    public final Object create(ComponentContainer container) {
        // The container must hold a Context; the converter's result becomes the version.
        return new AutoValue_LibraryVersion(
                appId,
               converter.convert(container.get(Context.class)));
    }
}
