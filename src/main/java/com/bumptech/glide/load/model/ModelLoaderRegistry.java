/*
 * Maps a pair of model class and resource class to a ModelLoaderFactory, and hands out loaders
 * built by it, memoizing each built loader per pair. register and unregister edit the factory
 * table and drop the whole memo, so the next getLoader builds again from the current factories. A
 * lookup that finds no factory stores a sentinel loader, which makes repeated misses cheap, and
 * returns null to the caller. The public methods are synchronized on the registry, which covers
 * both maps.
 */
package com.bumptech.glide.load.model;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;

import java.util.HashMap;
import java.util.Map;

/**
 * 该类包含Glide所支持的一些常见类型的Model相关的Loader。
 */
public class ModelLoaderRegistry {
    /**
     * Sentinel stored in cachedLoaders for pairs that have no factory. getLoader compares against
     * it by identity and turns it into null, so its fetcher method is not reached through the
     * registry.
     */
    private static final ModelLoader nullLoader = new ModelLoader() {
        @Override
        public DataFetcher getResourceFetcher(Object model, int width, int height) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public String toString() {
            return "NULL_MODEL_LOADER";
        }
    };

    /**
     * Model class to resource class to factory. One factory object can be registered under several
     * pairs.
     */
    private final Map<Class, Map<Class, ModelLoaderFactory>> factories = new HashMap<>();
    private final Map<Class, Map<Class, ModelLoader>> cachedLoaders = new HashMap<>();
    private final Context context;

    /**
     * @param ctx application context。
     */
    public ModelLoaderRegistry(Context ctx) {
        // Only the application context is kept, and it is passed to each factory build.
        this.context = ctx.getApplicationContext();
    }

    /**
     * 注册一个{@link ModelLoaderFactory}，该方法会取代还未用{@link #unregister(Class, Class)}取消注册的来自同一个modelClass和resourceClass的
     * ModelLoaderFactory。
     * @param modelClass model
     * @param resourceClass resource（比如：inputstream、uri、fileDescriptor、byte[]）
     * @param factory ModelLoaderFactory
     */
    public synchronized <T, Y> ModelLoaderFactory<T, Y> register(Class<T> modelClass, Class<Y> resourceClass,
            ModelLoaderFactory<T, Y> factory) {
        // Clearing first discards both built loaders and cached misses, so a pair that used to
        // resolve to null can now find this factory.
        cachedLoaders.clear();
        Map<Class, ModelLoaderFactory> resourceToFactories = factories.get(modelClass);
        if (resourceToFactories == null) {
            resourceToFactories = new HashMap<>();
            factories.put(modelClass, resourceToFactories);
        }

        ModelLoaderFactory previous = resourceToFactories.put(resourceClass, factory);
        // The replaced factory is returned only when no other pair still maps to it. For example,
        // if F serves both (String, InputStream) and (String, Uri), replacing the Uri entry
        // returns null, because F still serves InputStream.
        if (previous != null) {
            // 旧的factory仍被其他注册项使用时不返回它。
            for (Map<Class, ModelLoaderFactory> factories : this.factories.values()) {
                if (factories.containsValue(previous)) {
                    previous = null;
                    break;
                }
            }
        }

        return previous;
    }

    /**
     * 移除之前存在的用来处理给定model和resource类型的{@link ModelLoaderFactory}，并返回removed ModelLoaderFactory。
     * @param modelClass model数据类型。
     * @param resourceClass resource数据类型。
     */
    public synchronized <T, Y> ModelLoaderFactory<T, Y> unregister(Class<T> modelClass,
                                                                   Class<Y> resourceClass) {
        // Cleared even when nothing is removed. A loader built from the removed factory is not
        // handed out again after this.
        cachedLoaders.clear();
        ModelLoaderFactory result = null;
        Map<Class, ModelLoaderFactory> resourceToFactories = factories.get(modelClass);
        if (resourceToFactories != null) {
            result = resourceToFactories.remove(resourceClass);
        }
        return result;
    }

    /**
     * 根据给定的model和resource的class类型构建一个{@link ModelLoader}。
     * <p>
     *     会重用缓存的ModelLoader，未注册对应factory时返回null。
     * </p>
     * @param modelClass model数据类型。
     * @param resourceClass resource数据类型。
     */
    public synchronized <T, Y> ModelLoader<T, Y> getLoader(
            Class<T> modelClass, Class<Y> resourceClass) {
        // If a factory build once returned null, that cached null looks like no entry, so the pair
        // is built again on each call.
        ModelLoader loader = getCachedLoader(modelClass, resourceClass);
        if (loader != null) {
            // 结果有可能为空（已经缓存了Null结果，防止重复查询）。
            if (nullLoader.equals(loader)) {
                return null;
            } else {
                return loader;
            }
        }

        ModelLoaderFactory factory = findFactory(modelClass, resourceClass);
        if (factory != null) {
            // The factory receives this registry, so it can ask for other loaders while building.
            // Java monitors are reentrant, so that nested call does not block.
            loader = factory.build(context, this);
            cacheLoader(modelClass, resourceClass, loader);
        } else {
            // 当给定的model类型未注册modelLoader时，空loader将返回给下层调用者。
            setNullLoader(modelClass, resourceClass);
        }

        // Null here means no factory was found. The sentinel has been cached for the next call.
        return loader;
    }

    /**
     * 将特定model和resource类型设置为null loader。
     */
    private <T, Y> void setNullLoader(Class<T> modelClass, Class<Y> resourceClass) {
        cacheLoader(modelClass, resourceClass, nullLoader);
    }

    private <T, Y> void cacheLoader(Class<T> modelClass, Class<Y> resourceClass,
                                    ModelLoader<T, Y> modelLoader) {
        Map<Class, ModelLoader> loadersForModel = cachedLoaders.get(modelClass);
        if (loadersForModel == null) {
            loadersForModel = new HashMap<>();
            cachedLoaders.put(modelClass, loadersForModel);
        }
        loadersForModel.put(resourceClass, modelLoader);
    }

    /**
     * 根据给定的model和resource的class类型从缓存中获取一个{@link ModelLoader}(如果存在)。
     */
    private <T, Y> ModelLoader<T, Y> getCachedLoader(Class<T> modelClass, Class<Y> resourceClass) {
        Map<Class, ModelLoader> loadersForModel = cachedLoaders.get(modelClass);

        ModelLoader result = null;
        if (loadersForModel != null) {
            result = loadersForModel.get(resourceClass);
        }

        return result;
    }

    /**
     * 根据给定的model和resource类型查找已经注册的{@link ModelLoaderFactory}。
     */
    private <T, Y> ModelLoaderFactory<T, Y> findFactory(Class<T> modelClass, Class<Y> resourceClass) {
        Map<Class, ModelLoaderFactory> resourceToFactories = factories.get(modelClass);
        ModelLoaderFactory result = null;
        if (resourceToFactories != null) {
            result = resourceToFactories.get(resourceClass);
        }

        // 寻找超类的factory
        if (result == null) {
            // Falls back to a registered supertype or interface of modelClass. The map is a
            // HashMap, so when several registered types match, which one wins does not follow
            // registration order.
            for (Class<?> registeredModelClass : factories.keySet()) {
                if (registeredModelClass.isAssignableFrom(modelClass)) {
                    Map<Class, ModelLoaderFactory> currentResourceToFactories =
                            factories.get(registeredModelClass);
                    if (currentResourceToFactories != null) {
                        result = currentResourceToFactories.get(resourceClass);
                        if (result != null) {
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }
}
