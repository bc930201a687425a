/*
 * Stand-in for the mediator library's factory (com.alvozo.mediator): one in-process state store
 * per mediator id, shared by all clients that ask for that id.
 */
package com.alvozo.mediator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.alvozo.mediator.exceptions.NewStateDeniedException;
import com.alvozo.mediator.interfaces.IMediator;
import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

public class MediatorFactory {
	private static final WNLogger logger = WNLibLoggerFactory.getLogger(MediatorFactory.class.getName());

	/** while this category holds "true", every request is refused */
	private static final String ACCESS_CATEGORY = "SelTsopAccess";

	private static final Map<String, Map<Serializable, Serializable>> STORES = new HashMap<String, Map<Serializable, Serializable>>();

	/**
	 * Returns a mediator for client on the store of mediatorId; the store is created on first use
	 * and kept for the life of the process.
	 */
	public static IMediator getMediator(String mediatorId, String client) {
		if (mediatorId == null) {
			throw new IllegalArgumentException("mediator id is null");
		}
		Map<Serializable, Serializable> store;
		synchronized (STORES) {
			store = STORES.computeIfAbsent(mediatorId, id -> new HashMap<Serializable, Serializable>());
		}
		logger.info("mediator '%s': client '%s' connected", mediatorId, client);
		return new ClientMediator(mediatorId, client, store);
	}

	private static final class ClientMediator implements IMediator {
		private final String mediatorId;
		private final String client;
		private final Map<Serializable, Serializable> store;

		ClientMediator(String mediatorId, String client, Map<Serializable, Serializable> store) {
			this.mediatorId = mediatorId;
			this.client = client;
			this.store = store;
		}

		@Override
		public void setNewState(Serializable category, Serializable state) {
			synchronized (store) {
				store.put(category, state);
			}
			logger.info("mediator '%s': client '%s' set %s=%s", mediatorId, client, category, state);
		}

		@Override
		public void requestNewState(Serializable category, Serializable state) throws NewStateDeniedException {
			synchronized (store) {
				Serializable access = store.get(ACCESS_CATEGORY);
				if ("true".equals(String.valueOf(access))) {
					logger.info("mediator '%s': client '%s' refused %s=%s (%s=%s)", mediatorId, client, category, state,
							ACCESS_CATEGORY, access);
					throw new NewStateDeniedException("new state " + category + "=" + state + " denied while "
							+ ACCESS_CATEGORY + "=" + access);
				}
				store.put(category, state);
			}
			logger.info("mediator '%s': client '%s' granted %s=%s", mediatorId, client, category, state);
		}
	}
}
