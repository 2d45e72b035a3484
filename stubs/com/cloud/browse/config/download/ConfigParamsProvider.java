// Stand-in for the consuming browser app's interface, which this project does not hold:
// only the method that the generated ConfigRequestParamBrowserGenerate overrides.
package com.cloud.browse.config.download;

import java.util.HashSet;

public interface ConfigParamsProvider {
    HashSet<String> providerParams();
}
