// Stand-in for the host engine's class net.sf.saxon.style.StylesheetPackage: a compiled package, with its components
// (here, global variables) and the declarations that its export writes out.
package net.sf.saxon.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.GlobalContextRequirement;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.serialize.CharacterMap;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.value.StringValue;

public class StylesheetPackage extends PackageData {

    protected final Configuration config;
    private String packageName;
    private final Map<StructuredQName, Component> componentIndex = new LinkedHashMap<StructuredQName, Component>();
    protected final Map<SymbolicName, Component> hiddenComponents = new HashMap<SymbolicName, Component>();
    protected final Map<SymbolicName, Component> overriddenComponents = new HashMap<SymbolicName, Component>();
    protected GlobalContextRequirement globalContextRequirement;
    protected final KeyManager keyManager = new KeyManager();
    protected final Properties defaultOutputProperties = new Properties();
    protected final Map<StructuredQName, Properties> namedOutputProperties = new HashMap<StructuredQName, Properties>();
    protected SpaceStrippingRule stripperRules;
    protected final Set<String> schemaIndex = new HashSet<String>();
    private final DecimalFormatManager decimalFormatManager = new DecimalFormatManager();

    public StylesheetPackage(Configuration config) {
        super(config);
        this.config = config;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String name) {
        packageName = name;
    }

    /** The XSLT version: 30. */
    public int getVersion() {
        // A fixed value here; Saxon's package reports the version that the stylesheet declares.
        return 30;
    }

    /** The stand-in's packages have no default mode. */
    public Mode getDefaultMode() {
        return null;
    }

    public boolean isStripsTypeAnnotations() {
        return false;
    }

    /** The package-version attribute; the stand-in's packages have none. */
    public StringValue getPackageVersion() {
        return null;
    }

    /** The stand-in's packages use no other package. */
    public List<StylesheetPackage> getUsedPackages() {
        return new ArrayList<StylesheetPackage>();
    }

    public Map<StructuredQName, Component> getComponentIndex() {
        return componentIndex;
    }

    /** Add a global variable, as a component of the package. */
    public void addGlobalVariable(GlobalVariable variable) {
        componentIndex.put(variable.getVariableQName(),
                new Component<GlobalVariable>(variable, null, this, this));
    }

    public Iterable<CharacterMap> getCharacterMapIndex() {
        // Always empty here, and a new list on each call.
        return new ArrayList<CharacterMap>();
    }

    public DecimalFormatManager getDecimalFormatManager() {
        return decimalFormatManager;
    }
}
