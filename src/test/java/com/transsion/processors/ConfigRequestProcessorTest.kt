/*
 * Checks that compiling sources with @ConfigRequestParam fields yields a registered
 * ConfigParamsProvider implementation. Each test compiles one Java source with the system compiler
 * into a temporary folder, loads the output through a child of the test class loader, and reads
 * providerParams by reflection.
 */
package com.transsion.processors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.URLClassLoader
import java.util.ServiceLoader
import javax.tools.ToolProvider

class ConfigRequestProcessorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** Compiles [source] with the stub interface; the processor is found on the test class path. */
    private fun compile(source: String): ClassLoader {
        // TemporaryFolder refuses to create a file or folder that already exists, so compile can
        // run only once per test.
        val src = tmp.newFile("Source.java").apply { writeText(source) }
        val out = tmp.newFolder("out")
        val stub = File("stubs/com/cloud/browse/config/download/ConfigParamsProvider.java")
        // The processor is discovered on the test class path, and the interface source is compiled
        // alongside so the generated class can implement it.
        val result = ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-classpath", System.getProperty("java.class.path"), "-d", out.path, stub.path, src.path)
        // A nonzero exit code means compilation or processing failed.
        assertEquals(0, result)
        return URLClassLoader(arrayOf(out.toURI().toURL()), javaClass.classLoader)
    }

    private fun params(provider: Any) = provider.javaClass.getMethod("providerParams").invoke(provider)

    @Test
    fun generatedProviderIsFoundByServiceLoader() {
        val loader = compile("""
            package app;
            import com.transsion.annotations.ConfigRequestParam;
            class Keys {
                @ConfigRequestParam static final String HOME = "home";
                @ConfigRequestParam static final String SEARCH = "search";
            }
        """)
        @Suppress("UNCHECKED_CAST")
        val type = loader.loadClass("com.cloud.browse.config.download.ConfigParamsProvider") as Class<Any>
        val providers = ServiceLoader.load(type, loader).toList()
        // One provider means the generated class was registered exactly once.
        assertEquals(1, providers.size)
        assertEquals(setOf("home", "search"), params(providers[0]))
    }

    @Test
    fun onlyStringConstantsCountOnceInTheFieldsPackage() {
        val loader = compile("""
            package com.example.feed;
            import com.transsion.annotations.ConfigRequestParam;
            class Keys {
                @ConfigRequestParam static final String A = "a";
                @ConfigRequestParam static final String SAME_AS_A = "a";
                @ConfigRequestParam static final int NUMBER = 1;
                @ConfigRequestParam static String notFinal = "not_final";
            }
        """)
        // The generated class is expected in the fields' package under a fixed name.
        val name = "com.example.feed.ConfigRequestParamBrowserGenerate"
        val service = loader.getResource("META-INF/services/com.cloud.browse.config.download.ConfigParamsProvider")
        assertTrue(service != null)
        assertEquals(name, service!!.readText().trim())
        // Only the static final String fields count, and their shared value appears once; the int
        // and the non-final field are skipped.
        assertEquals(setOf("a"), params(loader.loadClass(name).getConstructor().newInstance()))
    }
}
