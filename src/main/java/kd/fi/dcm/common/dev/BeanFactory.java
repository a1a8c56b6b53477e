/*
 * Creates service instances reflectively, using the first public constructor whose parameter count
 * and types accept the given arguments.
 */
package kd.fi.dcm.common.dev;

import java.lang.reflect.Constructor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按参数创建服务实例
 */
public final class BeanFactory {

    private BeanFactory() {
    }

    /**
     * 通过与参数匹配的公共构造方法创建beanClass的实例
     */
    public static <T> T getBean(Class<T> beanClass, Object[] args) {
        for (Constructor<?> constructor : beanClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            boolean match = types.length == args.length;
            for (int i = 0; match && i < types.length; i++) {
                // isInstance is false for a null argument and for a primitive parameter type, so
                // such constructors never match. When several match, the first returned by
                // getConstructors wins.
                match = types[i].isInstance(args[i]);
            }
            if (match) {
                try {
                    return beanClass.cast(constructor.newInstance(args));
                } catch (ReflectiveOperationException ex) {
                    // An exception thrown inside the constructor arrives wrapped and is rethrown
                    // with the wrapper's text.
                    throw new KDBizException(ex.toString());
                }
            }
        }
        throw new KDBizException(ResManager.loadKDString("%s没有与参数匹配的构造方法", "BeanFactory_0", "fi-dcm-common",
            beanClass.getName()));
    }
}
