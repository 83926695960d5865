/*
 * Holds two values of unrelated types in final fields that the constructor sets once.
 */
package app.profile;

public class TypedPair<T1, T2> {

    public final T1 first;
    public final T2 second;
    
    public TypedPair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }
    
}
