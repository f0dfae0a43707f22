// Stand-in for launchwrapper's class loader (not served by any registry): loads classes from the class
// path itself and runs each class's bytes through the registered transformers.
package net.minecraft.launchwrapper;

import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class LaunchClassLoader extends URLClassLoader
{
    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();

    public LaunchClassLoader(URL[] sources)
    {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    static URL[] classPath() throws IOException
    {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++)
        {
            urls[i] = new File(entries[i]).toURI().toURL();
        }
        return urls;
    }

    public void registerTransformer(String transformerClassName) throws ReflectiveOperationException
    {
        transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null || name.startsWith("java.") || name.startsWith("net.minecraft.launchwrapper.")
                || name.startsWith("cpw.mods.fml.relauncher."))
        {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name))
        {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null)
            {
                return loaded;
            }
            try
            {
                byte[] bytes = Resources.toByteArray(resource);
                for (IClassTransformer transformer : transformers)
                {
                    // Both names get the same value here, whereas launchwrapper passes a
                    // registered renaming transformer's output as transformedName.
                    bytes = transformer.transform(name, name, bytes);
                }
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e)
            {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
