package app.libversion;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

/**
 * Represents the name and version of a library.
 */
@AutoValue
public abstract class LibraryVersion {
    /**
     * @return the library name.
     */
    @Nonnull
    public abstract String getLibraryName();

    /**
     * @return the version of the library.
     */
    @Nonnull
    public abstract String getVersion();
}
