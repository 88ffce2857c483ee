/*
 * Rebuilds an XML tree from a binary parsed-tree stream by replaying it as Receiver events, by
 * default into a TinyBuilder. readTree checks the header, sizes the builder from the counts it
 * holds, then handleNames loads the name table into the NamePool and fills the names map from file
 * indexes to pool codes, which poolNameCode consults for every element, attribute and type name
 * that follows. Nodes arrive in document order with only their depth recorded, so the loop closes
 * elements itself by comparing each node's depth with the previous one. readVariableInt and
 * readText decode the stream's compact integer and long-text forms; main loads a file and
 * serializes it back out.
 */
package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.CompressedWhitespace;
import net.sf.saxon.tree.tiny.Statistics;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * Class to read a "parsed tree" file and construct the corresponding TinyTree.
 */
public class PTreeReader {

    /**
     * Maps each name's position in this stream's name table to the code the NamePool allocated for
     * it; it is filled by handleNames and kept on the instance, so a reader reused for a second
     * stream overwrites entries by index.
     */
    private IntToIntMap names = new IntToIntHashMap(500);

    /**
     * Every event is reported with this same unknown location, since the stream carries no line or
     * column data.
     */
    private final static Location loc = ExplicitLocation.UNKNOWN_LOCATION;

    public PTreeReader() {
    }

    /**
      * Load an XML document from a binary parsed tree format.
      *
      * @param in    the InputStream from which the ptree is to be read.
      * @param systemId   the system identifier of the file being read
      * @param config    the configuration
      * @return The TreeInfo structure representing the entire tree loaded from this input source.
      * @throws java.io.IOException if any I/O error occurs
      */

    public TreeInfo readTree(DataInputStream in, String systemId, Configuration config)
            throws IOException, XPathException {
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        // These default statistics are only a starting point: the four-argument readTree replaces
        // them with counts read from the header because the output is a TinyBuilder.
        builder.setStatistics(Statistics.SOURCE_DOCUMENT_STATISTICS);
        readTree(in, systemId, config, builder);
        // The root is read back only after the full event sequence, including endDocument, has
        // been delivered.
        TinyDocumentImpl doc = (TinyDocumentImpl) builder.getCurrentRoot();
        doc.setSystemId(systemId);
        return doc.getTreeInfo();
    }

    /**
     * Load an XML document from a binary parsed tree format.
     *
     * @param in    the DataInputStream from which the ptree is to be read.
     * @param systemId   the system identifier of the file being read
     * @param config    the configuration
     * @param out    the Receiver to which the events are to be written. This will normally be a TinyBuilder but it
     *               doesn't have to be
     * @throws java.io.IOException if any I/O error occurs
     */

    public void readTree(DataInputStream in, String systemId, Configuration config, Receiver out)
            throws IOException, XPathException {
        NamePool pool = config.getNamePool();
        // The first two ints must be the fixed signature and version 0; anything else raises
        // PTreeException before any event is sent to out.
        int signature = in.readInt();
        if (signature != 0xbee9ac1d) {
            throw new PTreeException("Input file is not a Saxon PTree");
        }
        int version = in.readInt();
        if (version != 0) {
            throw new PTreeException("Input PTree is an unsupported version (" + version + ")");
        }
        // This header int is read only to keep the stream aligned with the counts that follow.
        in.readInt(); // skipped header field
        int numberOfNodes = in.readInt();
        int numberOfAttributes = in.readInt();
        int numberOfNamespaces = in.readInt();
        int textLength = in.readInt();
        // Other Receiver types get the same events but no size hints.
        if (out instanceof TinyBuilder) {
            Statistics stats = new Statistics(numberOfNodes, numberOfAttributes, numberOfNamespaces, textLength);
            ((TinyBuilder) out).setStatistics(stats);
        }
        out.open();
        // Names must be loaded before the node loop, because every element and attribute name code
        // is resolved through the names map.
        handleNames(in, pool);

        // currentDepth is the depth of the previous node and previousElement says whether that
        // node was an element still awaiting its endElement; together they are the only state used
        // to close elements.
        int currentDepth = 0;
        boolean previousElement = false;
        for (int i = 0; i < numberOfNodes; i++) {
            int nodeByte = in.readUnsignedByte();
            // The top two bits choose the depth encoding: 0 keeps the previous depth, 1 goes one
            // level deeper, 2 means one unsigned byte follows and 3 means a full int follows.
            int depthCode = (nodeByte >> 6) & 3;
            int depth = 0;
            if (depthCode == 0) {
                depth = currentDepth;
            } else if (depthCode == 1) {
                depth = currentDepth + 1;
            } else if (depthCode == 2) {
                depth = in.readUnsignedByte();
            } else if (depthCode == 3) {
                depth = in.readInt();
            }

            int nodeKind = nodeByte & 0xf;

            // A depth not greater than the previous one ends elements. Example: an element at
            // depth 3 followed by a node at depth 1 sends one endElement for that element and 3 -
            // 1 = 2 more for its open ancestors at depths 2 and 1; had the previous node been
            // text, only those 2 would be sent.
            if (depth < currentDepth + 1) {
                if (previousElement) {
                    out.endElement();
                }
                for (int level = 0; level < currentDepth - depth; level++) {
                    out.endElement();
                }
            }
            currentDepth = depth;
            // Reset for every node; only the element case sets it back to true once its start tag,
            // namespaces and attributes have been sent.
            previousElement = false;

            switch (nodeKind) {

                case Type.DOCUMENT:
                    out.startDocument(0);
                    break;

                case Type.ELEMENT: {
                    // element node
                    int opt = in.readUnsignedByte();
                    // Option byte layout: the top two bits give the name code length minus one (1
                    // to 4 bytes), bit 5 flags attributes, bit 4 flags namespaces, and bits 2 to 3
                    // give the type code length, where 0 means no type code and leaves tc at -1.
                    int nameCodeSize = ((opt >> 6) & 3) + 1;
                    boolean hasAttributes = ((opt >> 5) & 1) != 0;
                    boolean hasNamespaces = ((opt >> 4) & 1) != 0;
                    int typeCodeSize = (opt >> 2) & 3;
                    int nc = readVariableInt(in, nameCodeSize);
                    int tc = -1;
                    if (typeCodeSize > 0) {
                        tc = readVariableInt(in, typeCodeSize);
                    }
                    SchemaType newType = null;
                    boolean nilled = false;
                    // A missing type code maps to -1 and makes the element untyped; otherwise the
                    // mapped code is masked to a fingerprint and resolved through the
                    // configuration, falling back to AnyType when no such type is known.
                    int newtc = poolNameCode(tc);
                    if (newtc == -1) {
                        newType = Untyped.getInstance();
                    } else {
                        newtc = newtc & NamePool.FP_MASK;
                        StructuredQName newName = config.getNamePool().getStructuredQName(newtc);
                        newType = config.getSchemaType(newName);
                        // The nilled flag is taken from bit 0x20000000 of the raw code read from
                        // the stream, not from the mapped pool code.
                        nilled = (tc & 0x20000000) != 0;
                    }
                    if (newType == null) {
                        newType = AnyType.getInstance();
                    }
                    // A nilled element is started with properties 16, any other with 0.
                    out.startElement(new CodedName(poolNameCode(nc), config.getNamePool()), newType, loc, nilled ? 16 : 0);

                    // Namespaces and attributes are sent straight after startElement and before
                    // any child node, which is the order Receiver expects; each count is an
                    // unsigned short, so at most 65535 of each per element.
                    if (hasNamespaces) {
                        int nrOfNamespaces = in.readUnsignedShort();
                        for (int nsIndex = 0; nsIndex < nrOfNamespaces; nsIndex++) {
                            String prefix = in.readUTF();
                            String uri = in.readUTF();
                            out.namespace(new NamespaceBinding(prefix, uri), 0);
                        }
                    }
                    if (hasAttributes) {
                        int nrOfAttributes = in.readUnsignedShort();
                        for (int attr = 0; attr < nrOfAttributes; attr++) {
                            readAttribute(in, out, config);
                        }
                    }
                    previousElement = true;

                    break;
                }

                case Type.TEXT: {
                    // readUTF's two-byte length caps one string at 65535 encoded bytes, so an
                    // empty string here is taken as the marker that the text follows in the
                    // chunked form readText decodes.
                    CharSequence value = in.readUTF();
                    if (value.length() == 0) {
                        value = readText(in);
                    }
                    out.characters(value, loc, 1024);
                    break;
                }

                case Type.WHITESPACE_TEXT: {
                    // Reconstruct the compressed whitespace
                    byte count = in.readByte();
                    long lval = 0;
                    for (int wb = 0; wb < count; wb++) {
                        byte byteValue = in.readByte();
                        lval = (lval << 8) | (byteValue & 0xffL);
                    }
                    lval <<= (8 * (8 - count));
                    CompressedWhitespace cws = new CompressedWhitespace(lval);
                    out.characters(cws, loc, 1024);
                    break;
                }

                case Type.PROCESSING_INSTRUCTION: {
                    String piname = in.readUTF();
                    // The target name is a single UTF string, but the data always uses the chunked
                    // form.
                    CharSequence pidata = readText(in);
                    out.processingInstruction(piname, pidata, loc, 0);
                    break;
                }

                case Type.COMMENT: {
                    CharSequence comment = readText(in);
                    out.comment(comment, loc, 0);
                    break;
                }
                
                // Node kinds 11 and 12 are accepted and skipped without reading further bytes; any
                // other unlisted kind stops the load with PTreeException.
                case 11:
                case 12:
                    // no action
                    break;

                default:
                    throw new PTreeException("Unknown node kind " + nodeKind + " in PTree");

            }
        }
        // Closes what is still open at the end, with the document node at depth 0: if the last
        // node was an element, all currentDepth levels including itself, otherwise currentDepth -
        // 1. Example: trailing text at depth 2 leaves only the depth-1 element to close.
        for (int i = previousElement ? 0 : 1; i < currentDepth; i++) {
            out.endElement();
        }
        out.endDocument();
        out.close();
    }

    private void readAttribute(DataInputStream in, Receiver builder, Configuration config) throws IOException, XPathException {
        // Attribute option byte: bit 0 marks ID, bit 1 IDREF, bit 3 says a value follows, bits 4
        // to 5 give the type code length and the top two bits the name code length minus one.
        int opt = in.readUnsignedByte();
        boolean isId = (opt & 1) != 0;
        boolean isIdref = (opt & 2) != 0;
        int nameCodeSize = ((opt >> 6) & 3) + 1;
        int typeCodeSize = (opt >> 4) & 3;
        int nameCode = readVariableInt(in, nameCodeSize);
        int typeCode = -1;
        if (typeCodeSize > 0) {
            // The type code is masked to a fingerprint before mapping, so extra high bits never
            // reach the names lookup.
            typeCode = readVariableInt(in, typeCodeSize) & NamePool.FP_MASK;
        }
        boolean valueExists = ((opt >> 3) & 1) != 0;
        // With no value flag the attribute gets an empty value; with it, an empty UTF string again
        // signals the chunked long form.
        CharSequence value = "";
        if (valueExists) {
            value = in.readUTF();
            if (value.length() == 0) {
                value = readText(in);
            }
        }
        int newtc = poolNameCode(typeCode);
        // With no type code the fixed code 631 is looked up instead, and if the configuration
        // knows no such type the attribute becomes xs:untypedAtomic.
        if (newtc == -1) newtc = 631;
        StructuredQName newName = config.getNamePool().getStructuredQName(newtc);
        SimpleType newType = (SimpleType) config.getSchemaType(newName);
        if (newType == null) {
            newType = BuiltInAtomicType.UNTYPED_ATOMIC;
        }
        int builderOptions = 0;
        // ID and IDREF are passed to the receiver as the option bits 0x800 and 0x1000, which may
        // be combined.
        if (isId) {builderOptions |= 0x800;}
        if (isIdref) {builderOptions |= 0x1000;}
        builder.attribute(new CodedName(poolNameCode(nameCode), config.getNamePool()),
                newType, value, loc, builderOptions);
    }

    private void handleNames(DataInputStream in, NamePool pool) throws IOException {
        // The table is read in three parts, names as prefix index, URI index and local name, then
        // the prefix list and the URI list, so names are held until both lists exist.
        int numberOfNames = in.readInt();
        List<Object[]> triples = new ArrayList<Object[]>();
        for (int i=0; i<numberOfNames; i++) {
            int prefixCode = in.readUnsignedShort();
            int uriCode = in.readUnsignedShort();
            String localName = in.readUTF();
            Object[] triple = new Object[]{prefixCode, uriCode, localName};
            triples.add(triple);
        }
        int numberOfPrefixes = in.readInt();
        List<String> prefixes = new ArrayList<String>();
        for (int prefixIndex = 0; prefixIndex<numberOfPrefixes; prefixIndex++) {
            prefixes.add(in.readUTF());
        }
        // An empty string is appended after the stored prefixes, so an index equal to the prefix
        // count resolves to no prefix. Example: 2 prefixes read gives a list of 3 and index 2
        // yields "". The URI list gets the same treatment.
        prefixes.add("");

        int numberOfURIs = in.readInt();
        List<String> uris = new ArrayList<String>();
        for (int uriIndex = 0; uriIndex<numberOfURIs; uriIndex++) {
            uris.add(in.readUTF());
        }
        uris.add("");

        for (int i=0; i<numberOfNames; i++) {
            Object[] triple = triples.get(i);
            String prefix = prefixes.get((Integer)triple[0]);
            String uri = uris.get((Integer)triple[1]);
            String local = (String)triple[2];
            // Allocating in the pool may return an existing code for a name already known, so file
            // indexes map to the configuration's shared codes.
            int nameCode = pool.allocate(prefix, uri, local);
            names.put(i, nameCode);
        }
    }

    /**
     * -1 passes through unchanged as the "no name" marker; any other value is a file index
     * resolved through names.
     */
    private int poolNameCode(int oldName) {
        if (oldName == -1) {
            return -1;
        } else {
            return names.get(oldName);
        }
    }

    /**
     * Reads a big-endian unsigned integer of 1 to 4 bytes, with 4 bytes read as a signed int.
     * Example: 3 bytes 0x01, 0x02, 0x03 give 0x01 shifted left 16, ORed with 0x0203, that is
     * 0x010203.
     */
    private int readVariableInt(DataInputStream in, int bytes) throws IOException {
        if (bytes == 4) {
            return in.readInt();
        } else if (bytes == 3) {
            return (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        } else if (bytes == 2) {
            return in.readUnsignedShort();
        } else if (bytes == 1) {
            return in.readUnsignedByte();
        } else {
            // Any other length, including 0, consumes nothing and returns -1, the same marker
            // poolNameCode treats as absent.
            return -1;
        }

    }

    
    /**
     * Format errors are thrown as this XPathException subclass, so callers of readTree can tell a
     * malformed stream from other XPath errors by type.
     */
    public static class PTreeException extends XPathException {
        public PTreeException(String s) {
            super(s);
        }
    }

    /**
     * Read text written as a count of chunks followed by the chunks in modified UTF-8
     *
     * @param in data input stream
     * @return the concatenated text
     * @throws java.io.IOException if any I/O error occurs
     */
    private FastStringBuffer readText(DataInputStream in) throws IOException {
        // The chunk count comes first; each chunk is a separate UTF string, which lets text longer
        // than one readUTF string be stored. A count of 0 yields an empty buffer.
        int chunks = in.readInt();
        FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.C256);
        for (int i = 0; i < chunks; i++) {
            sb.append(in.readUTF());
        }
        return sb;
    }

    /**
     * Command-line entry: loads a ptree file and serializes the rebuilt tree to an output file,
     * optionally timing both steps.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Format: java com.welromex.ptree.PTreeReader [-t] source.ptree out.xml");
            System.exit(2);
        }
        boolean timing = false;
        TreeInfo doc = null;
        int argIndex = 0;
        // Flags are recognised only in this order, -t before -3; -3 loads the same file three
        // times so the timings can be compared.
        if (args[argIndex].equals("-t")) {
            argIndex++;
            timing = true;
        }
        int times = 1;
        if (args[argIndex].equals("-3")) {
            argIndex++;
            times = 3;
        }
        Configuration config = new Configuration();
        File infile = new File(args[argIndex++]);
        long startTime = 0;
        // Each pass builds a fresh PTreeReader, so names starts empty, and only the tree from the
        // last pass is serialized.
        for (int tt=0; tt<times; tt++) {
             startTime = System.currentTimeMillis();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(infile)))) {
                doc = new PTreeReader().readTree(in, infile.toURI().toString(), config);
            }
            if (timing) {
                long endTime = System.currentTimeMillis();
                System.err.println("Tree loaded in " + (endTime - startTime) + "ms");
                startTime = endTime;
            }
        }
        File outfile = new File(args[argIndex]);
        SerializerFactory sf = config.getSerializerFactory();
        Receiver out = sf.getReceiver(new StreamResult(outfile), config.makePipelineConfiguration(), new Properties());
        // The whole tree is copied from its root into the serializer, using the copy option 6, and
        // the serializer is closed afterwards so all output is written.
        doc.getRootNode().copy(out, 6, loc);
        out.close();
        // startTime was moved on after the last load, so this figure covers serialization alone.
        if (timing) {
            long endTime = System.currentTimeMillis();
            System.err.println("Tree serialized in " + (endTime - startTime) + "ms");
            startTime = endTime;
        }

    }
}
