/*
 * The start. JBoss Seam, the host these components are written for, is not served, so this example
 * plays the part of its container and no more: it makes the components, fills their @In fields,
 * runs each call in one transaction and fires HitService's @Asynchronous timers on their cron.
 */
package com.calberel.example;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.environment.EnvironmentService;
import com.calberel.pop.HitService;
import com.calberel.pop.HitSource;
import com.calberel.pop.PopularityService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalCron;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class Example {

    public static final String PERSIST_CRON = "0 0/5 * * * ?";
    public static final Long PERSIST_INTERVAL = 300000L;
    public static final String CONSOLIDATE_CRON = "0 0 3 * * ?";

    /**
     * The components by their @Name.
     */
    private static final Map<String, Class<?>> COMPONENTS = new HashMap<String, Class<?>>();

    static {
        for (Class<?> type : new Class<?>[]{HitService.class, PopularityService.class, EnvironmentService.class}) {
            COMPONENTS.put(type.getAnnotation(Name.class).value(), type);
        }
    }

    private static EntityManagerFactory factory;
    private static Scheduler scheduler;

    public interface Work<R> {
        R run(EntityManager entityManager) throws Exception;
    }

    public interface Call<T, R> {
        R run(T component) throws Exception;
    }

    /**
     * The persistence unit "pop", with the system properties as overrides.
     */
    public static synchronized EntityManagerFactory getFactory() {
        if (factory == null) {
            factory = Persistence.createEntityManagerFactory("pop", System.getProperties());
        }
        return factory;
    }

    /**
     * Runs the work in one transaction, committed when it returns and rolled back when it throws.
     */
    public static <R> R transaction(Work<R> work) throws Exception {
        EntityManager entityManager = getFactory().createEntityManager();
        try {
            entityManager.getTransaction().begin();
            R result = work.run(entityManager);
            entityManager.getTransaction().commit();
            return result;
        } finally {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
    }

    /**
     * Runs one call on a new component in one transaction, as @Transactional asks.
     */
    public static <T, R> R call(Class<T> type, Call<T, R> call) throws Exception {
        return transaction(entityManager -> call.run(component(type, entityManager)));
    }

    /**
     * A new instance, as Seam makes one for ScopeType.EVENT, with every @In field of the class and
     * its superclasses filled by its name: the call's EntityManager or another component.
     */
    public static <T> T component(Class<T> type, EntityManager entityManager) throws Exception {
        T component = type.getDeclaredConstructor().newInstance();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                In in = field.getAnnotation(In.class);
                if (in == null) {
                    continue;
                }
                Object value = null;
                if (field.getName().equals("entityManager")) {
                    value = entityManager;
                } else if (COMPONENTS.containsKey(field.getName())) {
                    value = component(COMPONENTS.get(field.getName()), entityManager);
                } else if (in.required()) {
                    throw new IllegalStateException("No component named " + field.getName());
                }
                field.setAccessible(true);
                field.set(component, value);
            }
        }
        return component;
    }

    /**
     * Fires HitService's @Asynchronous method of that name with these arguments on the cron of its
     * @IntervalCron argument, from its @Expiration date on, as Seam's Quartz dispatcher does.
     */
    public static void schedule(String methodName, Object... args) throws Exception {
        for (Method method : HitService.class.getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(Asynchronous.class)) {
                Date when = new Date();
                String cron = null;
                Annotation[][] annotations = method.getParameterAnnotations();
                for (int i = 0; i < args.length; i++) {
                    for (Annotation annotation : annotations[i]) {
                        if (annotation instanceof Expiration) {
                            when = (Date) args[i];
                        } else if (annotation instanceof IntervalCron) {
                            cron = (String) args[i];
                        }
                    }
                }
                JobDataMap data = new JobDataMap();
                data.put("method", method);
                data.put("args", args);
                scheduler.scheduleJob(JobBuilder.newJob(Timer.class).usingJobData(data).build(),
                        TriggerBuilder.newTrigger().startAt(when).withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
            }
        }
    }

    public static class Timer implements Job {
        public void execute(JobExecutionContext context) throws JobExecutionException {
            Method method = (Method) context.getMergedJobDataMap().get("method");
            Object[] args = (Object[]) context.getMergedJobDataMap().get("args");
            try {
                call(HitService.class, service -> method.invoke(service, args));
            } catch (Exception e) {
                throw new JobExecutionException(e);
            }
        }
    }

    /**
     * Sets the two timers going for the environment: persisting every five minutes, consolidating
     * nightly.
     */
    public static void startTimers(String environmentUid) throws Exception {
        scheduler = StdSchedulerFactory.getDefaultScheduler();
        schedule("persistHits", new Date(), PERSIST_CRON, PERSIST_INTERVAL, environmentUid);
        schedule("consolidateHits", new Date(), CONSOLIDATE_CRON, environmentUid);
        scheduler.start();
    }

    /**
     * The Environment of that uid, made when none has it.
     */
    public static Environment getEnvironment(String uid) throws Exception {
        return transaction(entityManager -> {
            Environment environment = component(EnvironmentService.class, entityManager).getEnvironmentByUid(uid);
            if (environment == null) {
                environment = new Environment();
                environment.setUid(uid);
                entityManager.persist(environment);
            }
            return environment;
        });
    }

    /**
     * Takes an environment uid and counts one hit on that environment for each HitSource name read
     * from standard input; at the end of input persists them and prints the environment's total.
     */
    public static void main(String[] args) throws Exception {
        String uid = args.length > 0 ? args[0] : "demo";
        Environment environment = getEnvironment(uid);
        startTimers(uid);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                HitSource source = HitSource.valueOf(line.trim());
                call(HitService.class, service -> {
                    service.hit(environment, environment, source);
                    return null;
                });
            }
        }
        call(HitService.class, service -> service.persistHits(new Date(), PERSIST_CRON, PERSIST_INTERVAL, uid));
        System.out.println("Total hits of " + uid + ": " + call(HitService.class, service -> service.getTotalHits(environment)));
        scheduler.shutdown(true);
        factory.close();
        factory = null;
    }
}
