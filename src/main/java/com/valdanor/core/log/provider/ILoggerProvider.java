package com.valdanor.core.log.provider;

import com.valdanor.core.log.logger.ILogger;

public interface ILoggerProvider {

    ILogger getLogger();
}
