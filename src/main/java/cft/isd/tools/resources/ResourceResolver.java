package cft.isd.tools.resources;

import cft.isd.security.sks.SKSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Ресолвер ресурсов.
 */
public class ResourceResolver {

    /**
     * Файл с описаниями ресурсов.
     */
    private static final String RESOURCES_PROPERTIES = "resources.properties";
    /**
     * Маска/Префикс имени сертификата.
     */
    private static final String MASK_CRT_ROOT = "root_";
    /**
     * Маска/Префикс имени сертификата.
     */
    private static final String MASK_CRT_CA = "ca_";
    /**
     * Маска/Префикс имени сертификата.
     */
    private static final String MASK_CRT_TRST = "trusted_crt_";
    /**
     * Файл с описанием зависимостей.
     */
    private static final String LIBRARIES_PROPERTIES = "/libraries.properties";
    /**
     * Маска/Префикс имени ресурса.
     */
    private static final String MASK_LIB = "lib_";

    /**
     * Получить сертификаты для инициализации ресурса.
     *
     * @param type  - тип сертификата: 0 - ROOT, 1 - CA.
     * @param index - индекс сертификата.
     * @return - поток к сертификату.
     * @throws IOException
     */
    public static InputStream getCertByType(int type, int index) throws IOException {
        // Type 0 selects the root certificates and 1 the CA certificates; any other value raises
        // IOException instead of returning null.
        switch (type) {
            case 0:
                return getCertROOT(index);
            case 1:
                return getCertCA(index);
            default:
                throw new IOException("Illegal certificate store type, " + type);
        }
    }

    /**
     * Получить сертификаты для инициализации ресурса.
     *
     * @param index - индекс сертификата.
     * @return - поток к сертификату.
     * @throws IOException
     */
    private static InputStream getCertROOT(int index) throws IOException {
        // The property value goes straight to Class.getResourceAsStream. Without a leading "/" it
        // resolves inside this class's package, and a missing resource gives null, not an
        // exception.
        return ResourceResolver.class.getResourceAsStream(getProperty(RESOURCES_PROPERTIES, MASK_CRT_ROOT + index));
    }

    /**
     * Получить сертификаты для инициализации ресурса.
     *
     * @param index - индекс сертификата.
     * @return - поток к сертификату.
     * @throws IOException
     */
    private static InputStream getCertCA(int index) throws IOException {
        return ResourceResolver.class.getResourceAsStream(getProperty(RESOURCES_PROPERTIES, MASK_CRT_CA + index));
    }

    /**
     * Получить сертификат для проверки подписи по индексу.
     *
     * @param index индекс сертификата.
     * @return InputStream - поток к сертификату.
     * @throws IOException
     */
    public static InputStream getTrustedCert(int index) throws IOException {
        // Key example: index 3 looks up "trusted_crt_3" in resources.properties, which has no
        // leading "/" and so is read from this class's package.
        return ResourceResolver.class.getResourceAsStream(getProperty(RESOURCES_PROPERTIES, MASK_CRT_TRST + index));
    }

    /**
     * Получить ссылку на ресурс для загрузки.
     *
     * @param index - id ресурса.
     * @return - ссылка на ресурс.
     * @throws IOException
     */
    public static String getLibraryURI(int index) throws IOException {
        // LIBRARIES_PROPERTIES starts with "/", so it is read from the classpath root. Index 2
        // looks up the key "lib_2".
        return getProperty(LIBRARIES_PROPERTIES, MASK_LIB + index);
    }

    /**
     * Получить InputStream к ресурсу расположенному в jar'e.
     *
     * @param file - имя фала.
     * @return - поток к ресурсу.
     * @throws IOException
     */
    public static InputStream getLibrary(String file) throws IOException {
        // The added "/" makes the name absolute from the classpath root. The result is null when
        // no such resource exists.
        return ResourceResolver.class.getResourceAsStream("/" + file);
    }

    /**
     * Получить значение из *.properties файла.
     *
     * @param propertyFile - *.properties файл.
     * @param key          - ключ.
     * @return - значение.
     * @throws IOException
     */
    private static String getProperty(String propertyFile, String key) throws IOException {
        // The properties file is loaded again on every call; nothing is cached.
        Properties props = new Properties();
        InputStream is = ResourceResolver.class.getResourceAsStream(propertyFile);
        if (is == null)
            throw new IOException(new SKSException.InvalidDependenciesException(String.format("No found property file '%s'", propertyFile)));
        try {
            props.load(is);
        } finally {
            is.close();
        }
        String property = props.getProperty(key);
        // A missing key is reported as IOException, so this method never returns null.
        if (property == null)
            throw new IOException(String.format("No found [%s] property in '%s'", key, propertyFile));
        return property;
    }

    /**
     * Read resource file
     *
     * @param propertyFile propertyFile
     * @param key          key
     * @throws IOException
     */
    public static InputStream getResourceAsStream(String propertyFile, String key) throws IOException {
        return getResourceAsStream(propertyFile, key, ResourceResolver.class);
    }

    public static InputStream getResourceAsStream(String propertyFile, String key, Class clazz) throws IOException {
        // A null class falls back to this class as the anchor for relative names.
        Class resClazz = clazz == null ? ResourceResolver.class : clazz;
        Properties props = new Properties();
        // The properties stream is closed before the target resource is opened.
        try (InputStream is = resClazz.getResourceAsStream(propertyFile)) {
            if (is == null)
                throw new IOException(new SKSException.InvalidDependenciesException(String.format("No found property file '%s'", propertyFile)));
            props.load(is);
        }
        String dstFile = props.getProperty(key);
        if (dstFile == null)
            throw new IOException(String.format("No found [%s] property in '%s'", key, propertyFile));
        // resource path is resolved relative to the directory of the property file
        int i = propertyFile.lastIndexOf("/");
        // Example: "/certs/list.properties" with value "a.crt" gives "/certs/a.crt". A name
        // without any "/" puts the target at the classpath root, not next to the properties file.
        String root = i == -1 ? "/" : propertyFile.substring(0, i + 1);
        String resourceFile = root + dstFile;
        InputStream is = resClazz.getResourceAsStream(resourceFile);
        if (is == null)
            throw new IOException(new SKSException.InvalidDependenciesException(String.format("No found property file '%s'", resourceFile)));
        // The caller owns the returned stream and must close it.
        return is;
    }

}
