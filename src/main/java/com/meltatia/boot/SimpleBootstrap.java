/*
 * Spring application that fills each context it creates before any bean is built, through an
 * initializer added in the constructor. The initializer keeps the context for shutdown and
 * context(), registers the properties, a meter registry and the health check registry as
 * singletons, and adds a post-processor that hands this bootstrap to every BootstrapAware bean. It
 * also registers the channels collected by addChannel, and since that list is read only when the
 * initializer fires, channels added after run are never seen. The Dropwizard metric registry is
 * held here and reached through metricRegistry(), not put into the context.
 */
package com.meltatia.boot;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Runs the given configurations in a Spring context. The context gets the properties, a
 * composite meter registry holding a Prometheus one, the health check registry and each added
 * channel as beans; every BootstrapAware bean is handed this bootstrap.
 */
public class SimpleBootstrap extends SpringApplication implements Bootstrap {

	private final ApplicationProperties props;
	private final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
	private final MetricRegistry metricRegistry = new MetricRegistry();
	private final List<Channel> channels = new ArrayList<>();
	private ConfigurableApplicationContext context;

	public SimpleBootstrap(ApplicationProperties props, Class<?>... configurations) {
		super(configurations);
		this.props = Objects.requireNonNull(props);
		// SpringApplication applies initializers after the context exists and before it is
		// refreshed, so the singletons and the post-processor are in place before any bean is
		// made.
		addInitializers(this::initialize);
	}
	public SimpleBootstrap(Class<?> configuration, ApplicationProperties props) {
		this(props, configuration);
	}

	/**
	 * Channels must be added before run.
	 */
	public SimpleBootstrap addChannel(Channel channel) {
		channels.add(Objects.requireNonNull(channel));
		return this;
	}
	private void initialize(ConfigurableApplicationContext ctx) {
		// Kept so shutdown can close the context and context() can return it; both see null until
		// run has reached this point.
		context = ctx;
		CompositeMeterRegistry meterRegistry = new CompositeMeterRegistry();
		// A composite with no children records nothing a scrape could render; the Prometheus child
		// is what a metrics route can print, with the JVM memory gauges bound to it below.
		meterRegistry.add(new PrometheusMeterRegistry(PrometheusConfig.DEFAULT));
		new JvmMemoryMetrics().bindTo(meterRegistry);

		ConfigurableListableBeanFactory beanFactory = ctx.getBeanFactory();
		beanFactory.registerSingleton("applicationProperties", props);
		beanFactory.registerSingleton("meterRegistry", meterRegistry);
		beanFactory.registerSingleton("healthCheckRegistry", healthCheckRegistry);
		beanFactory.addBeanPostProcessor(new BeanPostProcessor() {
			@Override
			public Object postProcessBeforeInitialization(Object bean, String beanName) {
				// Runs before each bean's init callbacks, so a BootstrapAware bean can already use
				// the bootstrap in its own initialization; a checked failure becomes a
				// BeanInitializationException, which fails the refresh.
				if (bean instanceof BootstrapAware aware) {
					try {
						aware.setBootstrap(SimpleBootstrap.this);
					} catch (Exception err) {
						throw new BeanInitializationException(err.getMessage(), err);
					}
				}
				return bean;
			}
		});
		// Registered as bean definitions, so Spring runs each one as an ApplicationRunner and
		// destroys it with the context.
		for (int i = 0; i < channels.size(); i++) {
			// The index keeps the bean names distinct, e.g. channel0 and channel1 for two
			// channels; the cast requires the context to be a GenericApplicationContext.
			Channel channel = channels.get(i);
			((GenericApplicationContext) ctx).registerBean("channel" + i, Channel.class, () -> channel);
		}
	}
	@Override
	public void shutdown() {
		// Does nothing when run was never called, since context stays null until the initializer
		// fires.
		if (Objects.nonNull(context)) {
			context.close();
		}
	}
	@Override
	public ApplicationProperties props() {
		return props;
	}
	@Override
	public ApplicationContext context() {
		return context;
	}
	@Override
	public HealthCheckRegistry healthCheckRegistry() {
		return healthCheckRegistry;
	}
	@Override
	public MetricRegistry metricRegistry() {
		return metricRegistry;
	}
}
