// Stand-in for the host engine's class net.sf.saxon.trans.CompilerInfo: the options of an XSLT compilation.
package net.sf.saxon.trans;

import net.sf.saxon.pattern.PatternOptimization;

public class CompilerInfo {

    private PatternOptimization patternOptimization = new PatternOptimization();

    public PatternOptimization getPatternOptimization() {
        return patternOptimization;
    }

    public void setPatternOptimization(PatternOptimization patternOptimization) {
        this.patternOptimization = patternOptimization;
    }
}
