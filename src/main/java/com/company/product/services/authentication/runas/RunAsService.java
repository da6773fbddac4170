/*
 * Keeps one current account per thread in a ThreadLocal. getCurrentAccount reads whatever
 * runAsNoException set on the same thread, so the account is visible only to code running on that
 * thread. Nested runs save the outer account and restore it on the way out.
 */
package com.company.product.services.authentication.runas;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.util.logging.AbstractLoggingService;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Keeps the thread's current account and runs work as a given account.
 */
@Service
public class RunAsService {

    private static final Logger log = AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);

    /**
     * Static, so all instances share it, but each thread sees only its own value.
     */
    private static final ThreadLocal<AccountInfo> CURRENT_ACCOUNT = new ThreadLocal<>();

    /**
     * The thread's current account, null when none.
     */
    public static AccountInfo getCurrentAccount() {
        return CURRENT_ACCOUNT.get();
    }

    /**
     * Runs the closure with the account (null: none) as the thread's current account, then restores the previous
     * one. A failure of the closure is logged, not thrown.
     */
    public void runAsNoException(ExecuteClosure closure, @N AccountInfo accountInfo) {
        // Saved before the switch so that a nested call puts the caller's account back.
        AccountInfo previous = CURRENT_ACCOUNT.get();
        CURRENT_ACCOUNT.set(accountInfo);
        try {
            closure.execute();
        } catch (Throwable t) {
            log.error(LangPlatform.get("services.runas.failed", String.valueOf(accountInfo), String.valueOf(t)), t);
        } finally {
            if (previous == null) {
                // remove rather than set(null) drops the thread's entry entirely, so a pooled
                // thread keeps no account afterwards.
                CURRENT_ACCOUNT.remove();
            } else {
                CURRENT_ACCOUNT.set(previous);
            }
        }
    }
}
