/*
 * Keeps one shared instance per logic subclass in a static map, created by reflection the first
 * time getLogic asks for it. Each instance captures the cache, environment and network adapter at
 * construction, so it does not see later reassignment of env.networkAdapter.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.nw.NetworkAdapter;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;

/**
 * ロジッククラスの基底です。ロジックは getLogic でクラスごとに1つだけ作られ、共有されます。
 * 各ロジックは作成時点のキャッシュ、環境、ネットワークアダプタを参照します。
 */
public class AbstractLogic {

    /**
     * ロジッククラスごとのインスタンス
     */
    private static final ConcurrentHashMap<Class<?>, AbstractLogic> logicMap = new ConcurrentHashMap<Class<?>, AbstractLogic>();

    protected ABVDataCache cache = ABVDataCache.getInstance();
    protected ABVEnvironment env = ABVEnvironment.getInstance();
    /**
     * Field initializers run in order, so env is already set when it is read here.
     */
    protected NetworkAdapter networkAdapter = env.networkAdapter;

    protected AbstractLogic() {
    }

    /**
     * ロジックのインスタンスを返します。初回はパッケージ内からのみ見える引数なしコンストラクタでも作成します。
     */
    public static <T extends AbstractLogic> T getLogic(Class<T> logicClass) {
        AbstractLogic logic = logicMap.get(logicClass);
        if (logic == null) {
            // The second get inside the lock stops two threads that both missed the first get from
            // creating two instances.
            synchronized (logicMap) {
                logic = logicMap.get(logicClass);
                if (logic == null) {
                    try {
                        Constructor<T> constructor = logicClass.getDeclaredConstructor();
                        // Lets non-public constructors be used, such as a package-private one.
                        constructor.setAccessible(true);
                        logic = constructor.newInstance();
                    } catch (Exception e) {
                        // Any reflection failure, including a constructor that throws, becomes an
                        // unchecked exception naming the class.
                        throw new RuntimeException("Can't create logic " + logicClass.getName(), e);
                    }
                    logicMap.put(logicClass, logic);
                }
            }
        }
        return logicClass.cast(logic);
    }
}
