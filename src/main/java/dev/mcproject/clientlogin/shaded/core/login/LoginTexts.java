/*
 * Keeps the fixed user-facing login messages as string constants, exposes them under login.* keys
 * through byKey, and fills numbered placeholders through format. Callers take a template by
 * constant or by key and pass it to format with arguments in placeholder order. Templates without
 * placeholders come back from format unchanged.
 */
package dev.mcproject.clientlogin.shaded.core.login;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Фиксированные тексты входа.
 * <p>
 * Плейсхолдеры — через {@link #format}: нумерованные {@code {0}}, {@code {1}}.
 */
public final class LoginTexts {

    private LoginTexts() {}

    /**
     * Takes two arguments: format(OPEN, a, b) puts a at {0} and b at {1}, so callers must pass
     * them in that order.
     */
    public static final String OPEN = "Войдите через сайт - страница открылась в браузере. "
            + "Не открылась: {0} или код {1} на любом устройстве";

    public static final String WAITING = "Ждём подтверждения на сайте…";

    public static final String DONE = "Вы вошли через сайт";

    public static final String DONE_REMEMBERED = "Вы вошли. Этот компьютер запомнен"
            + " - в следующий раз вход без браузера";

    public static final String REVOKED = "Этот компьютер больше не запомнен - войдите через сайт";

    public static final String EXPIRED = "Время входа вышло. Подключитесь заново";

    public static final String DENIED = "Вход отменён на сайте. Подключитесь заново";

    public static final String DELETED = "Аккаунт удаляется по вашему запросу - вход закрыт";

    public static final String NICK_MISMATCH = "Ник в игре должен совпадать с ником на сайте: {0}";

    public static final String SITE_UNAVAILABLE = "Сайт входа недоступен - попробуйте через несколько минут";

    public static final String ERROR = "Не удалось войти - подключитесь заново. Если повторяется, напишите администрации";

    public static final String NO_MOD = "Для входа нужна сборка с модом входа - обновите сборку: {0}";

    public static final String USE_SITE = "Вход и регистрация - на сайте: {0}";

    /** Тексты по ключам {@code login.*}, в неизменяемой карте с порядком объявления. */
    public static Map<String, String> byKey() {
        // A fresh LinkedHashMap is built on every call, so iteration follows the put order below.
        // The unmodifiable wrapper makes any put or remove on the returned map throw
        // UnsupportedOperationException.
        Map<String, String> texts = new LinkedHashMap<>();
        texts.put("login.open", OPEN);
        texts.put("login.waiting", WAITING);
        texts.put("login.done", DONE);
        texts.put("login.doneRemembered", DONE_REMEMBERED);
        texts.put("login.revoked", REVOKED);
        texts.put("login.expired", EXPIRED);
        texts.put("login.denied", DENIED);
        texts.put("login.deleted", DELETED);
        texts.put("login.nickMismatch", NICK_MISMATCH);
        texts.put("login.siteUnavailable", SITE_UNAVAILABLE);
        texts.put("login.error", ERROR);
        texts.put("login.noMod", NO_MOD);
        texts.put("login.useSite", USE_SITE);
        return Collections.unmodifiableMap(texts);
    }

    /** Подставляет аргументы в нумерованные плейсхолдеры {@code {0}}, {@code {1}}… */
    public static String format(String template, Object... args) {
        // Each index is replaced literally at every occurrence, one argument after another:
        // format("{0} and {1}", "x", 7) gives "x and 7". A null argument becomes the text null,
        // extra arguments are ignored, and a placeholder with no argument stays as written.
        String out = template;
        for (int i = 0; i < args.length; i++) {
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return out;
    }
}
