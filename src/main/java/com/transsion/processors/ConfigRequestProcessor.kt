/*
 * Gathers the String constant values of fields annotated with ConfigRequestParam across all
 * processing rounds. In the final round, it emits one Java class whose providerParams method
 * returns those values in a HashSet. process collects keys into a shared set and fixes the output
 * package from the first annotated field. generateFile then builds the class through generateCode
 * and writes it with the Filer. registerSPIService afterwards lists that class in the
 * META-INF/services file for ConfigParamsProvider, where ServiceLoader can find it.
 */
package com.transsion.processors

import com.squareup.javapoet.ClassName
import com.squareup.javapoet.JavaFile
import com.squareup.javapoet.MethodSpec
import com.squareup.javapoet.TypeSpec
import com.transsion.annotations.ConfigRequestParam
import java.io.IOException
import java.io.Writer
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.Messager
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion
import javax.lang.model.element.Modifier
import javax.lang.model.element.TypeElement
import javax.lang.model.element.VariableElement
import javax.lang.model.util.Elements
import javax.tools.Diagnostic
import javax.tools.FileObject
import javax.tools.StandardLocation

/**
 * 指定一个服务Service注解，完成注解定义结果
 */

@SupportedSourceVersion(SourceVersion.RELEASE_8)
class ConfigRequestProcessor : AbstractProcessor(){
    /**
     * Set once, from the package of the class holding the first annotated field seen; later
     * fields, even in other packages, share that package.
     */
    private var mGeneratePackageName = ""
    private val mGenerateClassName = "ConfigRequestParamBrowserGenerate"
    private val mInterfacePackageName = "com.cloud.browse.config.download"
    private val mInterfaceClassName = "ConfigParamsProvider"

    private lateinit var mFiler:Filer //文件工具类
    private lateinit var mMessager:Messager //日志工具类
    private lateinit var mElements:Elements //元素工具类
    /**
     * Kept across rounds so that keys from every round reach the single file written when
     * processing is over; because it is a set, a key declared twice appears once.
     */
    private lateinit var mRequestKeys:MutableSet<String>

    override fun init(processingEnv: ProcessingEnvironment) {
        super.init(processingEnv)
        this.mFiler = processingEnv.filer
        this.mMessager = processingEnv.messager
        this.mElements = processingEnv.elementUtils
        this.mRequestKeys = mutableSetOf()
    }


    override fun getSupportedAnnotationTypes(): MutableSet<String> {
        return mutableSetOf(ConfigRequestParam::class.java.canonicalName)
    }

    override fun getSupportedSourceVersion(): SourceVersion {
        return SourceVersion.latestSupported()
    }
    /**
     * Returning true claims ConfigRequestParam, so other processors are not asked to handle it.
     */
    override fun process(annotations: MutableSet<out TypeElement>, roundEnv: RoundEnvironment): Boolean {
        mMessager.printMessage(Diagnostic.Kind.NOTE, "processing...")
        val paramsElements = roundEnv.getElementsAnnotatedWith(ConfigRequestParam::class.java)
        paramsElements.forEach {
            if(it is VariableElement){
                if(mGeneratePackageName.isEmpty()){
                    val packageElement = processingEnv.elementUtils.getPackageOf(it.enclosingElement)
                    mGeneratePackageName = packageElement.qualifiedName.toString()
                }
                // constantValue is non-null only for fields with a compile-time constant
                // initializer; constants that are not Strings are skipped.
                if(it.constantValue is String){
                    mRequestKeys.add(it.constantValue.toString())
                }
            }
        }
        // Joined only for the log note; for example, keys "a" and "b" give "a,b".
        val finalParam = mRequestKeys.joinToString(",")
        // Generation waits for the last round because an earlier round could still add keys;
        // creating the same class twice through the Filer would throw.
        if(roundEnv.processingOver()){
            generateFile(mRequestKeys)
        }
        mMessager.printMessage(Diagnostic.Kind.NOTE, "result...$finalParam")
        return true
    }




    private fun generateFile(set:Set<String>){
        try {
            mMessager.printMessage(Diagnostic.Kind.NOTE, "create $mGeneratePackageName.$mGenerateClassName")
            // The class is written before the service entry, which names it.
            JavaFile.builder(mGeneratePackageName, generateCode(set)).build().writeTo(processingEnv.filer)
            registerSPIService()
            mMessager.printMessage(Diagnostic.Kind.NOTE, "create completed")
        } catch (e: IOException) {
            // Failures are reported as ERROR, so the build fails instead of going on without the class.
            mMessager.printMessage(Diagnostic.Kind.ERROR, "create $mGenerateClassName error with ${e.message}")
        }
    }


    private fun generateCode(set:Set<String>):TypeSpec{
        val typeSpecBuilder:TypeSpec.Builder =
            TypeSpec.classBuilder(mGenerateClassName).addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                .addSuperinterface(ClassName.get(mInterfacePackageName, mInterfaceClassName))
        val providParams = MethodSpec.methodBuilder("providerParams").addAnnotation(Override::class.java)
        providParams.addModifiers(Modifier.PUBLIC).addStatement("HashSet<String> hashSet = new HashSet<>()")
        set.forEach {
            // $S makes JavaPoet emit an escaped string literal, so keys "a" and "b" yield
            // hashSet.add("a"); and hashSet.add("b"); in that order.
            providParams.addStatement("hashSet.add(\$S)", it)
        }
        providParams.addStatement("return hashSet")
            .returns(ClassName.get("java.util", "HashSet"))

        typeSpecBuilder.addMethod(providParams.build())
        return typeSpecBuilder.build()
    }

    private fun registerSPIService(){
        // Any exception from looking up or writing the existing file, not only a missing file,
        // sends control to createResource.
        try {
            //存在关闭以前文件，添加新的提供者
            val existsFile: FileObject = processingEnv.filer.getResource(
                StandardLocation.CLASS_OUTPUT, "", "META-INF/services/" + mInterfacePackageName+"." + mInterfaceClassName
            )
            val writer: Writer = existsFile.openWriter()
            // The entry is the fully qualified class name on its own line, the format
            // ServiceLoader reads.
            writer.write(mGeneratePackageName + "." + mGenerateClassName )
            writer.write("\n")
            writer.close()
            mMessager.printMessage(Diagnostic.Kind.NOTE, "auto service添加" + existsFile.toUri())
        } catch (e: Exception) {
            //没有文件，创建文件
            mMessager.printMessage(Diagnostic.Kind.NOTE, "service file need create")
            val file: FileObject = processingEnv.filer.createResource(StandardLocation.CLASS_OUTPUT, "", "META-INF/services/" + mInterfacePackageName+"." + mInterfaceClassName)
            val writer: Writer = file.openWriter()
            writer.write(mGeneratePackageName + "." + mGenerateClassName )
            writer.write("\n")
            writer.close()
            mMessager.printMessage(Diagnostic.Kind.NOTE, "auto service创建" + file.toUri())
        }
    }
}
