/*
 * Tests MVPProcessor by compiling in-memory sources and checking the classes it generates. Each
 * test goes through compile, which puts compiled classes and generated sources in a fresh
 * temporary folder. It then loads them with a URLClassLoader whose parent is the test's own
 * loader, so the cast to MVPInfoFiller is made against a type the test can see. The
 * -AMVP_MODULE_NAME option sets the suffix of the generated filler's class name, and leaving it
 * out makes compilation fail.
 */
package com.cv.media.c.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cv.media.lib.mvx.mvp.MVPInfoFiller;
import com.squareup.javapoet.ClassName;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Runs javac in-process with the processor's classes and JavaPoet on its class path, so that
 * javac finds MVPProcessor through its META-INF/services entry.
 */
public class MVPProcessorTest {

    /**
     * Package prefix, used both to qualify the base types inside the sources and to find the
     * generated filler class.
     */
    private static final String MVP = "com.cv.media.lib.mvx.mvp.";
    private static final String BIND = "@com.cv.media.lib.anotation.BindView";

    private static final List<JavaFileObject> PRESENTERS = Arrays.asList(
            source("demo.AView", "public interface AView extends " + MVP + "BaseViewInterface {}"),
            source("demo.BView", "public interface BView extends " + MVP + "BaseViewInterface {}"),
            source("demo.CView", "public interface CView extends " + MVP + "BaseViewInterface {}"),
            source("demo.APresenter", BIND + "(AView.class) public class APresenter extends " + MVP + "BasePresenter {}"),
            source("demo.Base", "public class Base extends " + MVP + "BasePresenter {}"),
            source("demo.BPresenter", BIND + "(BView.class) public class BPresenter extends Base {}"),
            source("demo.NotPresenter", BIND + "(CView.class) public class NotPresenter {}"));

    private static JavaFileObject source(String name, final String body) {
        URI uri = URI.create("string:///" + name.replace('.', '/') + ".java");
        return new SimpleJavaFileObject(uri, JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                // Every body is placed in package demo, so the sources can refer to each other by
                // simple names such as AView.class.
                return "package demo;\n" + body;
            }
        };
    }

    private static String location(Class<?> clz) throws Exception {
        // Gives the jar or folder a class was loaded from, letting the processor and JavaPoet go
        // on javac's class path.
        return Paths.get(clz.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    /** Compiles the sources into a new folder and returns a loader over it. */
    private static URLClassLoader compile(List<JavaFileObject> sources, String... extraOptions) throws Exception {
        Path out = Files.createTempDirectory("mvp");
        // Classes go in through -d and generated sources through -s, and both use the same folder
        // that the returned loader reads.
        List<String> options = new ArrayList<>(Arrays.asList("-d", out.toString(), "-s", out.toString(),
                "-classpath", location(MVPProcessor.class) + File.pathSeparator + location(ClassName.class)));
        options.addAll(Arrays.asList(extraOptions));
        // call returns false when compilation reports errors, which fails the test here.
        assertTrue(ToolProvider.getSystemJavaCompiler().getTask(null, null, null, options, null, sources).call());
        return new URLClassLoader(new URL[]{out.toUri().toURL()}, MVPProcessorTest.class.getClassLoader());
    }

    @Test
    public void fillerMapsEachViewToItsPresenter() throws Exception {
        // Module name test makes the generated filler class MVPInfoFillerImpl_test in the MVP
        // package.
        URLClassLoader loader = compile(PRESENTERS, "-AMVP_MODULE_NAME=test");
        MVPInfoFiller filler = (MVPInfoFiller) loader.loadClass(MVP + "MVPInfoFillerImpl_test").getDeclaredConstructor().newInstance();
        HashMap<Object, Object> expected = new HashMap<>();
        expected.put(loader.loadClass("demo.AView"), loader.loadClass("demo.APresenter"));
        expected.put(loader.loadClass("demo.BView"), loader.loadClass("demo.BPresenter"));
        // Raw map so it can be passed to fill's generic parameter and compared entry by entry with
        // expected.
        HashMap map = new HashMap();
        filler.fill(map);
        assertEquals(expected, map);
    }

    @Test
    public void viewCallBackHoldsOneConstantPerMethodName() throws Exception {
        String callback = "@com.cv.media.lib.anotation.ViewCallback ";
        // HomeView here is a plain class with no base type, and its callbacks are still collected.
        URLClassLoader loader = compile(Arrays.asList(source("demo.HomeView", "public class HomeView { "
                + callback + "void onLoad() {} " + callback + "void onError(String msg) {} "
                + callback + "void onError(int code) {} }")), "-AMVP_MODULE_NAME=test");
        HashMap<String, Object> constants = new HashMap<>();
        for (Field field : loader.loadClass("demo.HomeView_ViewCallBack").getDeclaredFields()) {
            // Passing null reads each field as a static constant.
            constants.put(field.getName(), field.get(null));
        }
        HashMap<String, Object> expected = new HashMap<>();
        expected.put("onLoad", "onLoad");
        expected.put("onError", "onError");
        // The two onError overloads give a single constant, and each constant's value equals its
        // method name.
        assertEquals(expected, constants);
    }

    @Test
    public void missingModuleNameStopsTheCompile() {
        // The processor's failure reaches the caller wrapped in a RuntimeException, and the cause
        // carries the processor's own message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> compile(PRESENTERS));
        assertEquals("MVPProcessor:>>> 没有配置MVP_MODULE_NAME", e.getCause().getMessage());
    }
}
