/*
 * Builds a dynamic proxy that stands in for the console source and sends command feedback to a
 * string consumer. invoke picks one of four routes for each call. Object methods are answered on
 * the proxy. sendMessage with a component is rendered to plain text. Other default send…Message
 * methods are rerun on the proxy. Everything else goes to the real console.
 */
package dev.caldevik.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.ConsoleCommandSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;

/**
 * Wraps the console {@link CommandSource} so whatever feedback a command sends to console is
 * collected as plain text instead. {@code sendMessage} calls carrying a {@link ComponentLike} are
 * captured directly; other default {@code send*Message} overloads go through
 * {@code InvocationHandler.invokeDefault} when available, so they end up on the proxy again.
 * Everything else is passed to the real console.
 */
final class ConsoleCapture implements InvocationHandler {

    /**
     * Looked up once; it is null when the running Java lacks InvocationHandler.invokeDefault,
     * which turns off default-method rerouting.
     */
    private static final Method INVOKE_DEFAULT = invokeDefault();

    private final ConsoleCommandSource console;
    private final Consumer<String> output;

    private ConsoleCapture(ConsoleCommandSource console, Consumer<String> output) {
        this.console = console;
        this.output = output;
    }

    static CommandSource wrap(ConsoleCommandSource console, Consumer<String> output) {
        // The proxy implements only ConsoleCommandSource, defined in that interface's class
        // loader; the cast holds because that interface is a CommandSource.
        return (CommandSource) Proxy.newProxyInstance(
                ConsoleCommandSource.class.getClassLoader(),
                new Class[]{ConsoleCommandSource.class},
                new ConsoleCapture(console, output));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // Object methods are answered here, not forwarded, which gives the proxy identity-based
        // equals and hashCode; toString names the wrapped console.
        if (method.getDeclaringClass() == Object.class) {
            return switch (name) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> "ConsoleCapture[" + console + "]";
            };
        }

        // The first ComponentLike argument wins wherever it sits, so overloads that take extra
        // arguments are captured too; args is null for calls with no arguments.
        if (name.equals("sendMessage") && args != null) {
            for (Object arg : args) {
                if (arg instanceof ComponentLike component) {
                    output.accept(plain(component.asComponent()));
                    return null;
                }
            }
        }

        // Running the interface default on the proxy means a default overload that delegates to
        // sendMessage comes back into the capture branch above; invokeDefault is static, hence the
        // null target.
        if (name.startsWith("send") && name.endsWith("Message")
                && method.isDefault() && INVOKE_DEFAULT != null) {
            return call(INVOKE_DEFAULT, null, new Object[]{proxy, method, args});
        }

        // Non-message calls and abstract send methods without a ComponentLike argument reach the
        // real console unchanged.
        return call(method, console, args);
    }

    /**
     * Renders translatable components in the default locale, then strips formatting.
     */
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(
                GlobalTranslator.render(component, Locale.getDefault()));
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the exception the target method
            // actually threw.
            throw e.getCause();
        }
    }

    private static Method invokeDefault() {
        try {
            return InvocationHandler.class.getMethod("invokeDefault",
                    Object.class, Method.class, Object[].class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
