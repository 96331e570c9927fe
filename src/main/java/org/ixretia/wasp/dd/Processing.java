package org.ixretia.wasp.dd;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * How the messages of an endpoint or client are processed: nested processings, interceptors, mappings,
 * (fault) serializations, header processors and schemas.
 */
public interface Processing {
    QName getName();

    Documentation getDocumentation();

    boolean isIgnorePushed();

    /** {@link Processing}s. */
    List getProcessings();

    /** {@link Interceptor}s. */
    List getInterceptors();

    /** {@link TypeMapping}s. */
    List getTypeMappings();

    /** {@link FaultSerialization}s. */
    List getFaultSerializations();

    /** {@link Serialization}s. */
    List getSerializations();

    /** {@link HeaderProcessor}s. */
    List getHeaderProcessors();

    /** {@link Schema}s. */
    List getSchemas();
}
