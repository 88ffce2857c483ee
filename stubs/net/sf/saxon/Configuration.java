// Stand-in for the host engine's class net.sf.saxon.Configuration: answers as an unlicensed host.
package net.sf.saxon;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;

public class Configuration {

    public static final int XSLT = 50;
    public static final int XQUERY = 51;

    private final NamePool namePool = new NamePool();
    private final SerializerFactory serializerFactory = new SerializerFactory();
    private final TypeHierarchy typeHierarchy = new TypeHierarchy();
    private boolean lineNumbering;

    public NamePool getNamePool() {
        return namePool;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        return new PipelineConfiguration(this);
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    public TypeHierarchy getTypeHierarchy() {
        return typeHierarchy;
    }

    public boolean isLineNumbering() {
        return lineNumbering;
    }

    /** The host knows only its built-in types; a schema-aware configuration adds its own. */
    public SchemaType getSchemaType(StructuredQName name) {
        return BuiltInAtomicType.UNTYPED_ATOMIC.getStructuredQName().equals(name) ? BuiltInAtomicType.UNTYPED_ATOMIC : null;
    }

    /** XQuery Update needs the enterprise configuration. */
    public PendingUpdateList newPendingUpdateList() {
        throw new UnsupportedOperationException("XQuery Update requires the enterprise configuration");
    }

    /** The host's own parser for the language ("XP" or "XQ"); updating syntax needs the enterprise configuration. */
    public XQueryParser newExpressionParser(String language, boolean updating, int languageVersion) {
        if (updating) {
            throw new UnsupportedOperationException("XQuery Update requires the enterprise configuration");
        }
        return new XQueryParser();
    }

    /** The host is unlicensed: a licensed feature is refused. */
    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        throw new LicenseException("Requested feature (" + name + ") requires a licensed enterprise edition");
    }
}
