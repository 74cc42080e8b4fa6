/*
 * An annotation processor that turns two annotations into generated Java sources. init must run
 * first: it stores the compiler's element, type, filer and message utilities and the required
 * MVP_MODULE_NAME option. Each process call that receives annotations does two things. It maps
 * every @BindView presenter class whose superclass chain reaches BasePresenter to the view class
 * named in its annotation, and writes one module-named filler class that puts those pairs into a
 * caller's map. It then groups @ViewCallback method names by declaring type and writes one
 * constants class per type.
 */
package com.cv.media.c.processor;

import com.cv.media.lib.anotation.BindView;
import com.cv.media.lib.anotation.ViewCallback;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.squareup.javapoet.WildcardTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.MirroredTypeException;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

public class MVPProcessor extends AbstractProcessor {

    Elements mElementUtil;
    Filer mFiler;
    Types mTypes;
    Messager mMessager;

    /**
     * Package of the generated filler class; the type names passed to bestGuess below sit under
     * the same prefix.
     */
    private final String packagePrefix = "com.cv.media.lib.mvx.mvp";

    @Override
    public synchronized void init(ProcessingEnvironment processingEnvironment) {
        super.init(processingEnvironment);
        mElementUtil = processingEnvironment.getElementUtils();
        mFiler = processingEnvironment.getFiler();
        mTypes = processingEnvironment.getTypeUtils();
        mMessager = processingEnvironment.getMessager();
        // Compiler options come from -A arguments, so the build must pass
        // -AMVP_MODULE_NAME=<name>; the name becomes part of the generated filler's class name.
        moduleName = processingEnvironment.getOptions().get("MVP_MODULE_NAME");
        mMessager.printMessage(Diagnostic.Kind.NOTE, "MVPProcessor:>>>init: " + moduleName + "  ++++------------");
        // A missing or empty name aborts processing here, before any round runs.
        if (null == moduleName || moduleName.length() == 0) {
            throw new RuntimeException("MVPProcessor:>>> 没有配置MVP_MODULE_NAME");
        }
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        HashSet<String> types = new HashSet<>();
        types.add(BindView.class.getCanonicalName());
        types.add(ViewCallback.class.getCanonicalName());
        return types;
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnvironment) {
        // A round with none of the two annotations does nothing and leaves them unclaimed.
        if (annotations == null || annotations.isEmpty()) {
            return false;
        }

        long st = System.currentTimeMillis();

        makeMapsFor_P_V(roundEnvironment);

        makeMapsFor_View_Funcs(roundEnvironment);

        long et = System.currentTimeMillis();
        mMessager.printMessage(Diagnostic.Kind.NOTE, this.getClass().getSimpleName() + "  " + moduleName + "花费时间: " + (et - st) + " 毫秒" + "  ++++------------");

        // Returning true claims BindView and ViewCallback, so later processors in the same round
        // do not receive them.
        return true;
    }

    /**
     * Returns the view class name bound to a presenter, or null when the element is not a class
     * extending BasePresenter or reading the annotation fails.
     */
    private String getV_FromP(Element element) {
        boolean isTargetClass = isElementInstanceOfClass(element, ElementKind.CLASS, "com.cv.media.lib.mvx.mvp.BasePresenter");
        if (isTargetClass) {
            try {
                BindView bv = element.getAnnotation(BindView.class);
                // Reading a Class member of an annotation at compile time normally throws
                // MirroredTypeException, because the class is not loaded; the catch below then
                // supplies the name.
                Class clz = bv.value();
                return clz.getName();
            } catch (MirroredTypeException e) {
                // The mirror's string form is the view type's qualified name.
                return e.getTypeMirror().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Key is the view class name, value the presenter class name; a second presenter bound to the
     * same view replaces the first.
     */
    HashMap<String, String> mClzV_ClzP = new HashMap<>();
    /**
     * Replaced by the option value in init, which runs before process.
     */
    String moduleName = "";
    int moduleNum = 0;

    private void makeMapsFor_P_V(RoundEnvironment roundEnvironment) {
        Set<? extends Element> elementsAnnotatedWithBindView = roundEnvironment.getElementsAnnotatedWith(BindView.class);
        for (Element elementP : elementsAnnotatedWithBindView) {
            String clzName_View = getV_FromP(elementP);
            if (clzName_View != null) {
                String clzName_P = ((TypeElement) elementP).getQualifiedName().toString();
                mClzV_ClzP.put(clzName_View, clzName_P);
            }
        }

        // Generated parameter type: HashMap<Class<? extends BaseViewInterface>, Class<? extends
        // BasePresenter>>.
        ParameterSpec paramSpec = ParameterSpec.builder(ParameterizedTypeName.get(
                ClassName.bestGuess(HashMap.class.getName()),
                ParameterizedTypeName.get(ClassName.bestGuess(Class.class.getName()),
                        WildcardTypeName.subtypeOf(ClassName.bestGuess("com.cv.media.lib.mvx.mvp.BaseViewInterface"))),
                ParameterizedTypeName.get(ClassName.bestGuess(Class.class.getName()),
                        WildcardTypeName.subtypeOf(ClassName.bestGuess("com.cv.media.lib.mvx.mvp.BasePresenter")))),
                "map").build();

        String strParamMap = "map";

        MethodSpec.Builder funBuilder = MethodSpec
                .methodBuilder("fill")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(paramSpec)
                .returns(TypeName.VOID);

        funBuilder
                .beginControlFlow("try")
        ;
        Iterator<String> it = mClzV_ClzP.keySet().iterator();
        while (it.hasNext()) {
            String clzName = it.next();
            // $L pastes the names in as source text. For example, view com.a.LoginView bound to
            // com.a.LoginPresenter gives map.put(com.a.LoginView.class,
            // com.a.LoginPresenter.class). Statements follow HashMap iteration order, not source
            // order.
            funBuilder.addStatement("$N.put($L.class, $L.class)",
                    strParamMap,
                    clzName,
                    mClzV_ClzP.get(clzName)
            );
        }

        // The generated catch block is empty, so an exception inside fill ends filling without any
        // report.
        funBuilder
                .endControlFlow()
                .beginControlFlow("catch($T e)", Exception.class)
                .endControlFlow()
        ;

        // With module name "home" this yields public final class MVPInfoFillerImpl_home implements
        // MVPInfoFiller. It is built even when no pairs were found, in which case the try block is
        // empty.
        TypeSpec.Builder typeBuilder = TypeSpec.classBuilder("MVPInfoFillerImpl" + "_" + moduleName)
                .addModifiers(Modifier.FINAL)
                .addModifiers(Modifier.PUBLIC)
                .addJavadoc("Presenter和View的对应关系")
                .addSuperinterface(ClassName.bestGuess("com.cv.media.lib.mvx.mvp.MVPInfoFiller"))
                .addMethod(funBuilder.build());

        try {
            JavaFile javaFile = JavaFile.builder(packagePrefix, typeBuilder.build()).build();
            javaFile.writeTo(mFiler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declaring type's qualified name mapped to its distinct callback method names, in first-seen
     * order. The map is kept on the instance, so names from earlier rounds remain in it.
     */
    private final HashMap<String, ArrayList<String>> mClzV_Funcs = new HashMap<>();

    private void makeMapsFor_View_Funcs(RoundEnvironment roundEnvironment) {
        Set<? extends Element> elements = roundEnvironment.getElementsAnnotatedWith(ViewCallback.class);
        for (Element element : elements) {
            // Annotated elements that are not methods are skipped.
            if (element.getKind() == ElementKind.METHOD) {
                ExecutableElement methodElement = (ExecutableElement) element;
                // A method's enclosing element is the class or interface that declares it.
                TypeElement typeEle = (TypeElement) methodElement.getEnclosingElement();
                String clsName = typeEle.getQualifiedName().toString();
                if (!mClzV_Funcs.containsKey(clsName)) {
                    ArrayList<String> funs = new ArrayList<>();
                    mClzV_Funcs.put(clsName, funs);
                }
                // A method name is added once, however many of its overloads are annotated, so each
                // name gives one field in the generated class.
                if (!mClzV_Funcs.get(clsName).contains(methodElement.getSimpleName().toString())) {
                    mClzV_Funcs.get(clsName).add(methodElement.getSimpleName().toString());
                }
            }
        }

        for (Map.Entry<String, ArrayList<String>> viewEntry : mClzV_Funcs.entrySet()) {
            String viewClz = viewEntry.getKey();
            TypeElement typeEle = mElementUtil.getTypeElement(viewClz);
            ArrayList<String> viewFuns = viewEntry.getValue();
            // For example, com.a.LoginView with callback onLoaded gives LoginView_ViewCallBack
            // holding public static final String onLoaded = "onLoaded".
            TypeSpec.Builder callbackTypeBuilder = TypeSpec.classBuilder(typeEle.getSimpleName() + "_ViewCallBack")
                    .addModifiers(Modifier.FINAL)
                    .addModifiers(Modifier.PUBLIC)
                    .addJavadoc(viewClz + " 的ViewCallback方法");
            for (String fn : viewFuns) {
                // Each constant is named after the method and holds the method name as its value,
                // so callers can refer to the name without a string literal.
                FieldSpec.Builder fsb = FieldSpec.builder(
                                ClassName.bestGuess("String"),
                                fn,
                                Modifier.STATIC, Modifier.FINAL, Modifier.PUBLIC)
                        .initializer("$S", fn);
                callbackTypeBuilder.addField(fsb.build());
            }

            try {
                // The constants class is written into the declaring type's own package, next to
                // that type.
                JavaFile javaFile = JavaFile
                        .builder(mElementUtil.getPackageOf(typeEle).getQualifiedName().toString(), callbackTypeBuilder.build())
                        .build();
                javaFile.writeTo(mFiler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private TypeElement getTypeElement_V(Element element) {
        boolean isTargetClass = isElementInstanceOfClass(element, ElementKind.INTERFACE, "com.cv.media.lib.mvx.mvp.BaseViewInterface");
        return isTargetClass ? ((TypeElement) element) : null;
    }

    /**
     * True when the element has the expected kind and its own name or a superclass name equals the
     * given name. For example, LoginPresenter extends AppPresenter extends BasePresenter matches
     * on the third name. Implemented interfaces are not walked, so an interface matches only by
     * its own name.
     */
    private boolean isElementInstanceOfClass(Element element, ElementKind expectedKind, String baseClassQualifiedName) {
        if (element.getKind() == expectedKind) {
            boolean isElementInstanceOfBaseClass = false;
            TypeElement tmpTypeElement = (TypeElement) element;
            do {
                String classQualifiedName = tmpTypeElement.getQualifiedName().toString();
                if (classQualifiedName.equals(baseClassQualifiedName)) {
                    isElementInstanceOfBaseClass = true;
                    break;
                }

                if (tmpTypeElement.getSuperclass() == null) {
                    break;
                }

                // For java.lang.Object and for interfaces, the superclass is a NoType, asElement
                // returns null, and the loop ends.
                tmpTypeElement = (TypeElement) mTypes.asElement(tmpTypeElement.getSuperclass());
            } while (tmpTypeElement != null);

            return isElementInstanceOfBaseClass;
        }

        return false;
    }

}
