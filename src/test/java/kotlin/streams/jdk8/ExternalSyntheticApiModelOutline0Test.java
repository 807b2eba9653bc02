package kotlin.streams.jdk8;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Robolectric leaves kotlin.* to the plain class loader, so the wrapper is tried on a JDK type.
public class ExternalSyntheticApiModelOutline0Test {
    @Test
    public void wrapperReachesItsPlatformMethod() {
        ClassValue<String> names = new ClassValue<String>() {
            @Override
            protected String computeValue(Class<?> type) {
                return type.getSimpleName();
            }
        };
        assertEquals("Integer", ExternalSyntheticApiModelOutline0.getClassValue(names, Integer.class));
    }
}
