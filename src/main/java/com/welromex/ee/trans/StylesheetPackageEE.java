/*
 * Writes a compiled package as nested XML elements through an ExpressionPresenter. The public
 * export checks a license feature, sets the default namespace and creates one component-id map. It
 * then calls the private export, which writes a package element and recurses into each used
 * package, passing the same map. Inside each package element the order is fixed: used packages,
 * the top-level context requirement, schema namespaces, visible, hidden and overridden components,
 * keys, accumulators, output definitions, character maps, stripping rules and decimal formats.
 * Only the outermost call closes the presenter.
 */
package com.welromex.ee.trans;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.instruct.ComponentCode;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.serialize.CharacterMap;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.DecimalSymbols;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

/**
 * The compiled form of a package, that is a library package or top-level package.
 * <p>This class adds the ability to export the package in its compiled form.</p>
 */

public class StylesheetPackageEE extends StylesheetPackage {

    public StylesheetPackageEE(Configuration config) {
        super(config);
    }

    /**
     * Precondition: the configuration must report licensed feature 2, otherwise an XPathException
     * is thrown before anything is written.
     */
    public void export(ExpressionPresenter presenter) throws XPathException {
        if (!config.isLicensedFeature(2)) {
            throw new XPathException("Exporting a package requires a Saxon-EE license");
        }
        presenter.setDefaultNamespace("http://ns.welromex.com/xslt/export");

        // One map serves the whole export and is handed to every component and key export in this
        // package and in all used packages.
        Map<Component, Integer> componentIdMap = new HashMap<Component, Integer>();

        export(presenter, true, componentIdMap);

        // Closing happens only here, after the recursion has returned, so the nested package calls
        // leave the presenter open.
        presenter.close();
    }

    private void export(ExpressionPresenter presenter, boolean topLevel, Map<Component, Integer> componentIdMap) throws XPathException {

        presenter.startElement("package");

        // Namespace declarations and the dmk attribute go only on the outermost package element,
        // and nested package elements sit inside its scope.
        if (topLevel) {
            presenter.namespace("fn", "http://www.w3.org/2005/xpath-functions");
            presenter.namespace("xs", "http://www.w3.org/2001/XMLSchema");
            presenter.namespace("vv", "http://saxon.sf.net/generated-variable");
            presenter.namespace("java-type", "http://saxon.sf.net/java-type");
            String dmk = getConfiguration().getLicenseFeature("DMK");
            if (dmk != null) {
                presenter.emitAttribute("dmk", dmk);
            }
        }

        presenter.emitAttribute("name", getPackageName());

        // Concatenating with an empty string turns the version value into its string form.
        presenter.emitAttribute("version", getVersion() + "");
        // A package whose default mode is missing or is the unnamed mode gets no defaultMode
        // attribute.
        if (getDefaultMode() != null && !getDefaultMode().getStructuredQName().equals(Mode.UNNAMED_MODE_NAME)) {
            presenter.emitAttribute("defaultMode", getDefaultMode().getStructuredQName());
        }
        if (isStripsTypeAnnotations()) {
            presenter.emitAttribute("stripType", "1");

        }
        if (getPackageVersion() != null) {
            presenter.emitAttribute("packageVersion", getPackageVersion().getStringValue());
        }
        if (isSchemaAware()) {
            presenter.emitAttribute("schemaAware", "1");
        }
        // Used packages are written as child package elements before this package's own
        // components, with topLevel false; the cast expects each used package to be a
        // StylesheetPackageEE.
        for (StylesheetPackage used : getUsedPackages()) {
            ((StylesheetPackageEE)used).export(presenter, false, componentIdMap);
        }

        // The global context requirement is written only for the outermost package, never for used
        // packages.
        if (topLevel && globalContextRequirement != null) {
            globalContextRequirement.export(presenter);
        }


        exportSchemaNamespaces(presenter);
        for (Component c : getComponentIndex().values()) {
            c.export(presenter, componentIdMap);
        }
        for (Component c : hiddenComponents.values()) {
            c.export(presenter, componentIdMap);
        }

        // The overridden wrapper is always written, and it stays empty when nothing is overridden.
        presenter.startElement("overridden");
        for (Component c : overriddenComponents.values()) {
            c.export(presenter, componentIdMap);
        }
        presenter.endElement();
        keyManager.exportKeys(presenter, componentIdMap);
        exportAccumulators(presenter);
        exportOutputProperties(presenter);
        exportCharacterMaps(presenter);
        if (stripperRules != null) {
            stripperRules.export(presenter);
        }
        exportDecimalFormats(presenter);


        presenter.endElement();
    }

    private void exportSchemaNamespaces(ExpressionPresenter presenter) {
        for (String ns : schemaIndex) {
            presenter.startElement("schema");
            presenter.emitAttribute("ns", ns);
            presenter.endElement();
        }
    }


    private void exportOutputProperties(ExpressionPresenter presenter) {
        presenter.startElement("output");
        // The default properties always yield one unnamed output element, even with no property
        // children, and each named definition then adds an output element carrying its QName.
        exportOutputDefinition(defaultOutputProperties, presenter);
        presenter.endElement();

        for (Map.Entry<StructuredQName, Properties> namedProps : namedOutputProperties.entrySet()) {
            StructuredQName defName = namedProps.getKey();
            presenter.startElement("output");
            presenter.emitAttribute("name", defName);
            exportOutputDefinition(namedProps.getValue(), presenter);
            presenter.endElement();
        }
    }

    private void exportCharacterMaps(ExpressionPresenter presenter) {
        for (CharacterMap cm : getCharacterMapIndex()) {
            cm.export(presenter);
        }
    }


    private void exportOutputDefinition(Properties properties, ExpressionPresenter presenter) {

        // Each entry becomes one property element, with its key and value converted through
        // toString.
        for (Map.Entry<Object, Object> prop : properties.entrySet()) {
            presenter.startElement("property");
            presenter.emitAttribute("name", prop.getKey().toString());
            presenter.emitAttribute("value", prop.getValue().toString());
            presenter.endElement();
        }
    }

    private void exportDecimalFormats(ExpressionPresenter presenter) {
        DecimalFormatManager dfm = getDecimalFormatManager();
        // The default format is exported with a null name, while each named format below is
        // exported with its QName.
        dfm.getDefaultDecimalFormat().export(null, presenter);
        for (StructuredQName qn : dfm.getDecimalFormatNames()) {
            DecimalSymbols symbols = dfm.getNamedDecimalFormat(qn);
            symbols.export(qn, presenter);
        }
    }

    private void exportAccumulators(ExpressionPresenter presenter) {
        for (ComponentCode acc : getAccumulatorRegistry().getAllAccumulators()) {
            acc.export(presenter);
        }
    }



}
