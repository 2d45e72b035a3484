/*
 * Marks three string constants for compile-time collection and, when run, prints every
 * ConfigParamsProvider that ServiceLoader finds along with the parameter set it returns.
 */
package example;

import com.cloud.browse.config.download.ConfigParamsProvider;
import com.transsion.annotations.ConfigRequestParam;
import java.util.ServiceLoader;

public class Example {
    @ConfigRequestParam
    public static final String HOME_FEED = "home_feed";
    @ConfigRequestParam
    public static final String SEARCH_ENGINE = "search_engine";
    @ConfigRequestParam
    public static final String NEWS_TAB = "news_tab";

    public static void main(String[] args) {
        // Prints nothing when no META-INF/services entry names a provider.
        for (ConfigParamsProvider provider : ServiceLoader.load(ConfigParamsProvider.class)) {
            System.out.println(provider.getClass().getName() + " " + provider.providerParams());
        }
    }
}
