/*
 * Abstract base that pairs a name with a Scope. Both are set once by the constructor and have no
 * setters; subclasses supply the KeyedStore behaviour keyed by Owner.
 */
package jsv.layout;

/**
 * 控制的数据对象, 数据的标识名与数据所在的上下文关联.
 * 内部定义了数据对象的其他级别标识.
 */

public abstract class ScopedResource implements KeyedStore<Owner> {

    private String name;
    private Scope scope;

    public ScopedResource(String name, Scope scope) {
        this.name = name;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public Scope getScope() {
        return scope;
    }

    /**
     * Three fixed levels, with UNDEFINED for an unset scope.
     */
    public enum Scope {
        UNDEFINED, // 未定义
        USER, // 用户
        DEVICE // 设备
    }
}
