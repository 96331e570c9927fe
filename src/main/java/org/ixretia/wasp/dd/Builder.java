package org.ixretia.wasp.dd;

/**
 * Reads deployment descriptors.
 */
public abstract class Builder {
    /** Dependencies are not resolved while reading (0) or are (1). */
    public abstract void setResolvingMode(int mode);

    /** Reads the descriptor of the stream; location names where it comes from. */
    public abstract DeploymentDescriptor read(String location, java.io.InputStream in) throws DeploymentException;

    /** A builder of the server's deployment core. */
    public static Builder createBuilder() throws DeploymentException {
        return new com.ixretia.wasp.dd.BuilderImpl.BuilderFactoryImpl().createBuilder();
    }
}
