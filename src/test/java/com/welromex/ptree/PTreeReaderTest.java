package com.welromex.ptree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PTreeReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes, in the layout PTreeReader.readTree reads, the document
     *  <p:root xmlns:p="urn:p" a="1"><child id="x">Hello &amp; bye</child>[two spaces, newline]<!--note--><?pi data?></p:root> */
    private static void writeSample(DataOutputStream out, int signature) throws IOException {
        out.writeInt(signature);
        out.writeInt(0);        // version
        out.writeInt(0);        // skipped header field
        out.writeInt(7);        // nodes
        out.writeInt(2);        // attributes
        out.writeInt(1);        // namespaces
        out.writeInt(20);       // text length
        out.writeInt(4);        // names: prefix index, uri index, local name
        out.writeShort(0); out.writeShort(0); out.writeUTF("root");
        out.writeShort(1); out.writeShort(1); out.writeUTF("a");
        out.writeShort(1); out.writeShort(1); out.writeUTF("child");
        out.writeShort(1); out.writeShort(1); out.writeUTF("id");
        out.writeInt(1); out.writeUTF("p");          // prefixes; "" follows them
        out.writeInt(1); out.writeUTF("urn:p");      // URIs; "" follows them
        out.writeByte(9);                            // document, depth 0
        out.writeByte((1 << 6) | 1);                 // element, one deeper
        out.writeByte((1 << 5) | (1 << 4));          // one-byte name, attributes, namespaces, no type
        out.writeByte(0);
        out.writeShort(1); out.writeUTF("p"); out.writeUTF("urn:p");
        out.writeShort(1);
        out.writeByte(1 << 3); out.writeByte(1); out.writeUTF("1");
        out.writeByte((1 << 6) | 1);                 // child element
        out.writeByte(1 << 5);
        out.writeByte(2);
        out.writeShort(1);
        out.writeByte((1 << 3) | 1); out.writeByte(3); out.writeUTF("x");
        out.writeByte((1 << 6) | 3);                 // text, written in chunks
        out.writeUTF("");
        out.writeInt(2); out.writeUTF("Hello & "); out.writeUTF("bye");
        out.writeByte((2 << 6) | 4);                 // whitespace at depth 2: two spaces, one newline
        out.writeByte(2); out.writeByte(2); out.writeByte(2); out.writeByte((1 << 6) | 1);
        out.writeByte(8);                            // comment, same depth
        out.writeInt(1); out.writeUTF("note");
        out.writeByte(7);                            // processing instruction, same depth
        out.writeUTF("pi"); out.writeInt(1); out.writeUTF("data");
        out.close();
    }

    private File sample(int signature) throws IOException {
        File in = folder.newFile("in.ptree");
        writeSample(new DataOutputStream(new FileOutputStream(in)), signature);
        return in;
    }

    @Test
    public void ptreeFileBecomesXml() throws Exception {
        File out = new File(folder.getRoot(), "out.xml");
        PTreeReader.main(new String[]{sample(0xbee9ac1d).getPath(), out.getPath()});
        assertEquals("<p:root xmlns:p=\"urn:p\" a=\"1\"><child id=\"x\">Hello &amp; bye</child>  \n"
                + "<!--note--><?pi data?></p:root>", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void treeEndingInsideItsRootElementClosesEachElementOnce() throws Exception {
        Configuration config = new Configuration();
        StringWriter xml = new StringWriter();
        Receiver out = config.getSerializerFactory().getReceiver(new StreamResult(xml), config.makePipelineConfiguration(), new Properties());
        try (DataInputStream in = new DataInputStream(new FileInputStream(sample(0xbee9ac1d)))) {
            new PTreeReader().readTree(in, "in.ptree", config, out);
        }
        assertTrue(xml.toString(), xml.toString().endsWith("<!--note--><?pi data?></p:root>"));
    }

    @Test
    public void wrongSignatureIsRefused() throws Exception {
        try {
            PTreeReader.main(new String[]{sample(0x12345678).getPath(), new File(folder.getRoot(), "x.xml").getPath()});
            throw new AssertionError("no exception");
        } catch (PTreeReader.PTreeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Input file is not a"));
        }
    }
}
