package com.dalmelia.app;

/**
 * Implementations decide how to interpret the argument, including null.
 */
public interface Command {
	/**
	 * Executa alguma ação
	 * @param object parametro opcional
	 */
	void execute(Object object);
}
