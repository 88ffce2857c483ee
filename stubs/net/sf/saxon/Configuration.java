// Stand-in for the host engine's class net.sf.saxon.Configuration.
package net.sf.saxon;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;

public class Configuration {

    private final NamePool namePool = new NamePool();
    private final SerializerFactory serializerFactory = new SerializerFactory();

    public NamePool getNamePool() {
        return namePool;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        return new PipelineConfiguration(this);
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    /** The host knows only its built-in types; a schema-aware configuration adds its own. */
    public SchemaType getSchemaType(StructuredQName name) {
        return BuiltInAtomicType.UNTYPED_ATOMIC.getStructuredQName().equals(name) ? BuiltInAtomicType.UNTYPED_ATOMIC : null;
    }
}
