package meco.core.component;

/**
 * Stands for a component that could not be set up: it has no files and is never available.
 */
public class DummyMecoComponent extends MecoComponent {
    private final MecoComponentConfig config = new MecoComponentConfig();

    @Override
    public MecoComponentConfig getConfig() {
        return config;
    }

    @Override
    public String getApkFilePath() {
        return "";
    }

    @Override
    public String getJniLibsPath() {
        return "";
    }

    @Override
    public String getAssetsPath() {
        return "";
    }

    @Override
    public String getSrcDirPath() {
        return "";
    }

    @Override
    public boolean isComponentExist() {
        return false;
    }

    @Override
    long getApkSize() {
        return 0;
    }

    @Override
    String getApkMd5() {
        return "";
    }

    @Override
    String getApkMd5Quick() {
        return "";
    }

    @Override
    String getJniLibMd5Quick(MecoComponentConfig.JniLibBean jniInfo) {
        return "";
    }

    @Override
    public boolean isAssetValid(String assetName) {
        return false;
    }
}
