/* Stand-in for Windows' PowrProf.dll, built into stubs/lib/libPowrProf.so:
   logs SetSuspendState's arguments to $STUB_STATE/calls.log instead of putting the machine to sleep. */
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>

int IsPwrHibernateAllowed(void)
{
	return 1;
}

int SetSuspendState(int hibernate, int force, int wakeupEventsDisabled)
{
	const char *dir = getenv("STUB_STATE");
	char path[4096];
	FILE *log;
	if (dir == NULL)
		dir = "/tmp/stub-state";
	mkdir(dir, 0755);
	snprintf(path, sizeof(path), "%s/calls.log", dir);
	log = fopen(path, "a");
	if (log == NULL)
		return 0;
	fprintf(log, "SetSuspendState %d %d %d\n", hibernate != 0, force != 0, wakeupEventsDisabled != 0);
	fclose(log);
	return 1;
}
